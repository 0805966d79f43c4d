/*
 * Shows a 3D pig model that the user turns and tilts by dragging, with coin sprites, price labels
 * and an optional arrow drawn over it in screen space; tapping a coin passes that coin to the
 * Donator. The constructor builds lights, the positioner and sprite batchers and registers the
 * touch and donator callbacks. resume re-uploads textures, sets up GL state and lays out the
 * coins; update routes touches and advances the layout, fade and pig animation; present draws the
 * pig in perspective, then the overlays in an orthographic pass. coinLayout holds per-coin
 * positions, price strings and flags, and together with the donator's ready state and selected
 * coin it decides which coin textures and text colors are used.
 */
package com.callania.metronomewifi.donations;

import com.callania.metronomewifi.App;
import com.callania.metronomewifi.PigLookDescription;
import com.callania.metronomewifi.assets.GraphicAssets;
import com.callania.metronomewifi.donations.core.DonationResult;
import com.callania.metronomewifi.manipulations.Positioner;
import com.callania.metronomewifi.metronome.Colors;
import com.callania.metronomewifi.utils.TouchscreenUtils;
import com.evnoza.arnold.framework.Color;
import com.evnoza.arnold.framework.Display;
import com.evnoza.arnold.framework.Touchscreen;
import com.evnoza.arnold.framework.gl.GLGameFragment;
import com.evnoza.arnold.framework.gl.GLGraphics;
import com.evnoza.arnold.framework.gl.GLScreen;
import com.evnoza.arnold.framework.gl.LightAmbient;
import com.evnoza.arnold.framework.gl.LightPoint;
import com.evnoza.arnold.framework.gl.Material;
import com.evnoza.arnold.framework.gl.OpenGL;
import com.evnoza.arnold.framework.gl.OpenGLExt;
import com.evnoza.arnold.framework.gl.SpriteBatcher;
import com.evnoza.arnold.framework.gl.TextureRegion;
import com.evnoza.arnold.framework.gl.text.GLText;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.CoinToucher;
import unnamed.CompositeToucher;
import unnamed.DonationState;
import unnamed.FadeOverlay;

/**
 * Both donator callbacks are registered in the constructor and removed in dispose, so a disposed
 * screen stops receiving them.
 */
public class ScreenDonations extends GLScreen implements Donator.DonationsInfoListener,
    Donator.DonateListener {

    //
    // Constants.
    //

    public static final Material coinsMaterial = new Material();

    static {
        // White ambient and diffuse, no specular, full opacity; unlike arrowMaterial, nothing in
        // this class changes the coin material after this block.
        coinsMaterial.setAmbient(1f, 1f, 1f);
        coinsMaterial.setDiffuse(1f, 1f, 1f);
        coinsMaterial.setSpecular(0f, 0f, 0f);
        coinsMaterial.setOpacity(1f);
    }

    public static final Material arrowMaterial;

    static {
        // Static and shared, and its opacity is overwritten every frame in present from the fade
        // overlay, so the value set here only holds until the first visible fade.
        arrowMaterial = new Material();
        arrowMaterial.setAmbient(1f, 1f, 1f);
        arrowMaterial.setDiffuse(1f, 1f, 1f);
        arrowMaterial.setSpecular(0f, 0f, 0f);
        arrowMaterial.setOpacity(1f);
    }

    //
    // Listener contracts.
    //

    public interface OnBuyErrorListener {
        /**
         * Called from onDonate only when the donate callback carries no coin and the result is
         * ERROR_ON_BUY.
         */
        void onBuyError();
    }

    //
    // Variables.
    //

    public final App app;
    public final Donator donator;
    public final OnBuyErrorListener buyErrorListener;
    public final GraphicAssets graphicAssets;
    public final LightAmbient greyAmbientLight;
    public final LightAmbient redAmbientLight;
    public final LightPoint pointLight0;
    public final LightPoint pointLight1;
    public final Positioner positioner;
    public final FadeOverlay fadeOverlay;
    public final DonationState coinLayout;
    public final CompositeToucher touchHandler;
    public final SpriteBatcher coinBatcher;
    public final SpriteBatcher textBatcher;
    public final SpriteBatcher arrowBatcher;
    /**
     * One text object per coin, created lazily by prepareCoinTexts; resume clears the map so each
     * text is rebuilt with the coin diameter of the current screen size.
     */
    public final Map<Coin, GLText> coinTexts;
    public final PigManager pigManager;
    /**
     * Set on the first resume and never cleared here, so the saved pig angles are loaded into the
     * positioner only once for this screen instance.
     */
    public boolean pigLookApplied;
    /**
     * Cleared in each resume and set by the first present afterwards, so the screener's
     * setupFinished runs once per resume.
     */
    public boolean setupReported;
    /**
     * Seconds accumulated toward the 1.5 s donator restart check in advanceTimer.
     */
    public float elapsedTime;
    /**
     * Font scale that makes one text line as tall as the layout spacing; computed in resume.
     */
    public float textScale;
    /**
     * Side of the square arrow sprite, 20% of the shorter screen side.
     */
    public float arrowSize;

    //
    // Implementation of GLScreen.
    //

    @SuppressWarnings("CodeBlock2Expr")
    public ScreenDonations(final GLGameFragment glGameFragment, App app,
            OnBuyErrorListener buyErrorListener) {
        super(glGameFragment);
        this.app = app;
        donator = app.getDonator();
        this.buyErrorListener = buyErrorListener;
        graphicAssets = app.getGraphicAssets();

        // Setup light sources.

        greyAmbientLight = new LightAmbient();
        // Grey ambient and LIGHT_0 light the pig while the coin layout is not ready; the red
        // ambient and LIGHT_1 take over once it is, as chosen in present.
        greyAmbientLight.setColor(0.2f, 0.2f, 0.2f, 1f);

        redAmbientLight = new LightAmbient();
        redAmbientLight.setColor(0.8f, 0.2f, 0.2f, 1f);

        pointLight0 = new LightPoint(OpenGL.LightIndex.LIGHT_0);
        pointLight0.setAmbient(0.2f, 0.2f, 0.2f, 1f);
        pointLight0.setDiffuse(0.6f, 0.6f, 0.6f, 1f);
        pointLight0.setSpecular(0.3f, 0.3f, 0.3f, 1f);
        pointLight0.setPosition(1000f, 1000f, 2000f);

        pointLight1 = new LightPoint(OpenGL.LightIndex.LIGHT_1);
        pointLight1.setAmbient(0.8f, 0.2f, 0.2f, 1f);
        pointLight1.setDiffuse(2.2f, 0.4f, 0.3f, 1f);
        pointLight1.setSpecular(0.6f, 0.2f, 0.2f, 1f);
        // Both point lights start at the same spot; present rescales that position by the camera
        // scale each frame.
        pointLight1.setPosition(1000f, 1000f, 2000f);

        // Setup positioner and manipulations.

        positioner = new Positioner(53f, 60f, 250f, 100f, 100f);
        // Horizontal drags turn the model and vertical drags incline it; the resulting angles are
        // what savePigLook stores.
        positioner.setHorizontalSlideAction(Positioner.HorizontalSlideAction.TURN);
        positioner.setVerticalSlideAction(Positioner.VerticalSlideAction.INCLINE);
        positioner.setScalingEnabled(false);

        // Prepare some operators to draw overlays.

        coinLayout = new DonationState();
        // Update routes every touch event through this handler; taps and misses come back through
        // the two listeners set below.
        touchHandler = new CompositeToucher(coinLayout, donator, positioner);
        // Batcher capacities: three coin sprites, 300 text sprites, one arrow sprite.
        coinBatcher = new SpriteBatcher(3);
        textBatcher = new SpriteBatcher(300);
        arrowBatcher = new SpriteBatcher(1);
        coinTexts = new HashMap<>();
        pigManager = new PigManager(app.getSoundAssets());
        fadeOverlay = new FadeOverlay();
        pigLookApplied = false;
        setupReported = false;

        // Setup donations screen behavior.

        touchHandler.setCoinListener(new CoinToucher.CoinListener() {
            @Override
            public void onCoin(Coin coin) {
                donator.donate(coin);
            }
        });
        touchHandler.setMissListener(new CoinToucher.MissListener() {
            @Override
            public void onMiss() {
                pigManager.setAnimation(PigManager.Animation.SORROW);
            }
        });
        donator.setInfoListener(this);
        donator.setDonateListener(this);
    }

    @Override
    public void start() {
    }

    @Override
    public void dispose() {
        donator.removeInfoListener(this);
        donator.removeDonateListener(this);
    }

    @Override
    public void stop() {
    }

    @Override
    public void pause() {
        OpenGL gl = getGLGameFragment().getGLGraphics();
        // Textures are deleted here and uploaded again in resume, so every asset touched here must
        // also be uploaded there.
        graphicAssets.pigModel.deleteTextures(gl);
        graphicAssets.coins.delete(gl);
        graphicAssets.arrow.delete(gl);
        graphicAssets.font.delete(gl);
        // Keeps the current turn and incline in the app's pig look description so they outlive
        // this screen's GL state.
        savePigLook();
        pointLight0.disable(gl);
        pointLight1.disable(gl);
        gl.glDisable(OpenGL.LightingCap.LIGHTING);
        gl.glDisable(OpenGL.Cap.DEPTH_TEST);
    }

    @Override
    public void resume() {
        GLGraphics gl = getGLGameFragment().getGLGraphics();
        Display display = getGLGameFragment().getDisplay();
        // Clears to the background color before the slower texture uploads so the first visible
        // frame is not left uncleared.
        applyBackgroundColor(gl);
        gl.glClear(OpenGL.BufferSet.COLOR_DEPTH);
        graphicAssets.pigModel.uploadTextures(gl, gl);
        graphicAssets.coins.upload(gl, gl);
        graphicAssets.arrow.upload(gl, gl);
        graphicAssets.font.upload(gl, gl);
        int screenWidth = gl.getWidth();
        int screenHeight = gl.getHeight();
        float xDPI = display.getXDPI();
        float yDPI = display.getYDPI();

        // Setup OpenGL.

        gl.glViewport(0, 0, screenWidth, screenHeight);
        gl.glEnable(OpenGL.Cap.DEPTH_TEST);
        gl.glEnable(OpenGL.LightingCap.LIGHTING);
        greyAmbientLight.enable(gl);
        pointLight0.enable(gl);
        // Starts with the grey, not-ready lighting; present re-selects lights every frame from the
        // layout state anyway.
        pointLight1.disable(gl);
        // The projection gets the perspective first; setupCamera then rebuilds the model-view
        // matrix with the look-at camera.
        gl.glMatrixMode(OpenGL.MatrixMode.PROJECTION);
        gl.glLoadIdentity();
        setupPerspective();
        gl.glMatrixMode(OpenGL.MatrixMode.MODEL_VIEW);
        gl.glLoadIdentity();
        setupCamera();

        // Setup coin layout and touch handler.

        touchHandler.reset();
        coinLayout.clearLayout();
        coinLayout.applyLayout(screenWidth, screenHeight, xDPI, yDPI);
        coinLayout.clearStrings();

        // Setup sizes.

        arrowSize = Math.min(screenWidth, screenHeight) * 0.2f;
        // Example: spacing 48 with a font height of 32 gives a text scale of 1.5.
        float spacing = coinLayout.getLayout(screenWidth, screenHeight, xDPI, yDPI).getSpacing();
        textScale = spacing / graphicAssets.glFont.getHeight();
        // Clearing first makes prepareCoinTexts create every text again with the new coin
        // diameters.
        coinTexts.clear();
        prepareCoinTexts();

        // Prepare to show coin information.

        if (!restartDonatorIfNeeded()) {
            for (Coin coin : Coin.VALUES) {
                String donationInfo = donator.getPrice(coin);
                setDonationInfo(coin, donationInfo);
            }
        }
        elapsedTime = 0f;

        // Restore saved pig look.

        if (!pigLookApplied) {
            // Later resumes keep the angles already held by the positioner rather than reloading
            // them.
            loadPigLook();
            pigLookApplied = true;
        }
        setupReported = false;
    }

    @Override
    public void update(float deltaTime) {
        // Runs before input handling, so a donator restart can happen on the same frame as
        // touches.
        advanceTimer(deltaTime);
        Touchscreen touchscreen = getGLGameFragment().getTouchscreen();
        List<Touchscreen.TouchEvent> touchEvents = touchscreen.getTouchEvents();
        GLGraphics gl = getGLGameFragment().getGLGraphics();
        Display display = getGLGameFragment().getDisplay();
        float screenWidth = gl.getWidth();
        float screenHeight = gl.getHeight();
        float xDPI = display.getXDPI();
        float yDPI = display.getYDPI();

        if (!touchEvents.isEmpty()) {
            for (Touchscreen.TouchEvent touchEvent : touchEvents) {
                touchHandler.touch(touchEvent, screenWidth, screenHeight, display);
            }
        }
        // While nothing is pressed, the layout is re-applied and the touch handler reset on every
        // frame.
        if (!TouchscreenUtils.isTouched(touchscreen)) {
            coinLayout.applyLayout(screenWidth, screenHeight, xDPI, yDPI);
            touchHandler.reset();
        }
        // The ready flag computed here selects the lighting in present, and the donating state
        // drives the fade overlay that controls the arrow.
        coinLayout.updateReady(screenWidth, screenHeight, xDPI, yDPI);
        boolean donating = isDonating();
        fadeOverlay.update(deltaTime, donating, coinLayout, screenWidth, screenHeight, xDPI, yDPI);
        pigManager.advance(deltaTime);
    }

    @Override
    public void present(float deltaTime) {
        GLGraphics gl = getGLGameFragment().getGLGraphics();
        applyBackgroundColor(gl);
        gl.glClear(OpenGL.BufferSet.COLOR_DEPTH);

        // Render pig.

        gl.glMatrixMode(OpenGL.MatrixMode.MODEL_VIEW);
        gl.glPushMatrix();
        float cameraPositionX = positioner.getPositionX();
        float cameraPositionY = positioner.getPositionY();
        float cameraPositionZ = positioner.getPositionZ();
        float cameraTurnAngle = positioner.getTurnAngle();
        float cameraInclineAngle = positioner.getInclineAngle();
        float cameraScale = positioner.getScale();
        if (coinLayout.isReady()) {
            redAmbientLight.enable(gl);
            pointLight0.disable(gl);
            // Keeps the light at the same relative offset as the model scales; for example a scale
            // of 2 puts it at (2000, 2000, 4000).
            pointLight1.setPosition(1000f * cameraScale, 1000f * cameraScale, 2000f * cameraScale);
            pointLight1.enable(gl);
        } else {
            greyAmbientLight.enable(gl);
            pointLight0.setPosition(1000f * cameraScale, 1000f * cameraScale, 2000f * cameraScale);
            pointLight0.enable(gl);
            pointLight1.disable(gl);
        }
        // Pushes the model away by ten times the sine of the absolute turn angle, plus twice the
        // absolute cosine when facing away. Examples: 0° gives 0, 45° gives −7.07, 90° gives −10,
        // 180° gives −20, 200° gives about −15.4, and 270° gives sin −1 with no cosine term, so
        // +10.
        float absCameraTurnAngle = Math.abs(cameraTurnAngle);
        float sin = (float) Math.sin(Math.toRadians(absCameraTurnAngle));
        if ((90f < absCameraTurnAngle) && (absCameraTurnAngle < 270f)) {
            double cos = Math.abs(Math.cos(Math.toRadians(absCameraTurnAngle)));
            sin = (float) (sin + cos * 2.0);
        }
        float cameraTranslationZ = -sin * 10f;
        gl.glTranslatef(0f, 0f, cameraTranslationZ);
        // GL applies these to the model in reverse order: scale, then turn about Y, then incline
        // about Z, then the two translations.
        gl.glTranslatef(cameraPositionX, cameraPositionY, cameraPositionZ);
        gl.glRotatef(cameraInclineAngle, 0f, 0f, 1f);
        gl.glRotatef(cameraTurnAngle, 0f, 1f, 0f);
        gl.glScalef(cameraScale, cameraScale, cameraScale);
        float pigPosition = pigManager.getPosition();
        // The pig manager's current position selects the model's animation pose.
        graphicAssets.pigModel.render(gl, gl, gl, pigPosition);
        gl.glPopMatrix();
        gl.glFlush();

        // Render overlays.

        gl.glDisable(OpenGL.LightingCap.LIGHTING);
        gl.glDisable(OpenGL.Cap.DEPTH_TEST);
        gl.glMatrixMode(OpenGL.MatrixMode.MODEL_VIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glMatrixMode(OpenGL.MatrixMode.PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        setupOrthoProjection();
        // The arrow is drawn before the coins, so coins appear on top of it, and only while the
        // fade overlay is visible, at its current opacity.
        if (fadeOverlay.isVisible()) {
            float arrowOpacity = fadeOverlay.getOpacity();
            arrowMaterial.setOpacity(arrowOpacity);
            // The arrow is a textured sprite with see-through parts, drawn as the coins below are.
            gl.glEnable(OpenGL.Cap.TEXTURE_2D);
            gl.glEnable(OpenGL.Cap.BLEND);
            gl.glBlendFunc(OpenGL.Factor.SRC_ALPHA, OpenGL.Factor.ONE_MINUS_SRC_ALPHA);
            arrowMaterial.enable(gl, gl);
            gl.glActiveTexture(1);
            drawArrow();
            arrowMaterial.disable(gl, gl);
        }
        // Coins and their labels share one material and alpha-blending setup; coins are drawn
        // first so labels appear above them.
        gl.glEnable(OpenGL.Cap.TEXTURE_2D);
        gl.glEnable(OpenGL.Cap.BLEND);
        gl.glBlendFunc(OpenGL.Factor.SRC_ALPHA, OpenGL.Factor.ONE_MINUS_SRC_ALPHA);
        coinsMaterial.enable(gl, gl);
        gl.glActiveTexture(1);
        drawCoins();
        gl.glActiveTexture(1);
        drawCoinLabels();
        coinsMaterial.disable(gl, gl);
        gl.glDisable(OpenGL.Cap.BLEND);
        gl.glDisable(OpenGL.Cap.TEXTURE_2D);
        // Re-enables depth testing and lighting for the next frame's pig pass; PROJECTION is
        // popped first because it is the current matrix mode, then MODEL_VIEW.
        gl.glEnable(OpenGL.Cap.DEPTH_TEST);
        gl.glEnable(OpenGL.LightingCap.LIGHTING);
        gl.glPopMatrix();
        gl.glMatrixMode(OpenGL.MatrixMode.MODEL_VIEW);
        gl.glPopMatrix();
        gl.glFlush();
        // Tells the screener once, after the first complete frame since resume, that the screen
        // has finished its setup.
        if (!setupReported) {
            setupReported = true;
            app.getScreener().setupFinished();
        }
    }

    //
    // Implementation of Donator.DonationsInfoListener.
    //

    @Override
    public void onDonationsInfoUpdate(Map<Coin, String> coinToDonation) {
        // Each known coin is updated; a coin missing from the map gets a null string.
        for (Coin coin : Coin.VALUES) {
            String donationInfo = coinToDonation.get(coin);
            setDonationInfo(coin, donationInfo);
        }
    }

    //
    // Implementation of Donator.DonateListener.
    //

    @Override
    public void onDonate(Coin coin, DonationResult result) {
        // A coin result plays that coin's animation; a coin outside the three cases leaves the
        // animation unchanged. No coin means a failure, which plays the sorrow animation and
        // reports buy errors to the listener.
        if (coin != null) {
            switch (coin) {
                case ONE_EURO:
                    pigManager.setAnimation(PigManager.Animation.ONE_EURO);
                    break;
                case TWO_EURO:
                    pigManager.setAnimation(PigManager.Animation.TWO_EURO);
                    break;
                case FIVE_EURO:
                    pigManager.setAnimation(PigManager.Animation.FIVE_EURO);
                    break;
            }
        } else {
            if (result == DonationResult.ERROR_ON_BUY) {
                buyErrorListener.onBuyError();
            }
            pigManager.setAnimation(PigManager.Animation.SORROW);
        }
    }

    //
    // Internals.
    //

    public final void setDonationInfo(Coin coin, String donationInfo) {
        // The stored string is what hasString checks when choosing coin textures and whether a
        // label is drawn.
        coinLayout.setString(coin, donationInfo);
    }

    /**
     * Draws a square sprite of the coin's current size at its current X and display Y, taken from
     * the layout for the present screen size and DPI.
     */
    public final void drawCoinSprite(SpriteBatcher batcher, TextureRegion textureRegion, Coin coin) {
        GLGraphics gl = getGLGameFragment().getGLGraphics();
        Display display = getGLGameFragment().getDisplay();
        int screenWidth = gl.getWidth();
        int screenHeight = gl.getHeight();
        float xDPI = display.getXDPI();
        float yDPI = display.getYDPI();
        DonationState.CoinLayout layout =
            coinLayout.getLayout(screenWidth, screenHeight, xDPI, yDPI);
        float size = layout.getSize(coin);
        float x = layout.getCurrentX(coin);
        float y = layout.getDisplayY(coin);
        batcher.drawSprite(textureRegion, x, y, size, size);
    }

    /**
     * Draws the coin's stored string from the coin's left edge at its edge Y; nothing is drawn
     * when no text object exists for the coin yet.
     */
    public final void drawCoinText(Coin coin) {
        String text = coinLayout.getString(coin);
        GLGraphics gl = getGLGameFragment().getGLGraphics();
        Display display = getGLGameFragment().getDisplay();
        int screenWidth = gl.getWidth();
        int screenHeight = gl.getHeight();
        float xDPI = display.getXDPI();
        float yDPI = display.getYDPI();
        DonationState.CoinLayout layout =
            coinLayout.getLayout(screenWidth, screenHeight, xDPI, yDPI);
        float x = layout.getLeftEdge(coin);
        float y = layout.getEdgeY(coin);
        GLText glText = coinTexts.get(coin);
        if (glText != null) {
            glText.set(text, textScale);
            glText.draw(textBatcher, x, y);
        }
    }

    /**
     * The three region getters map each coin to its texture region; any other value falls back to
     * the one-euro region.
     */
    public final TextureRegion getWaitingCoinRegion(Coin coin) {
        switch (coin) {
            case ONE_EURO:
                return graphicAssets.coinOneEuroWaitingRegion;
            case TWO_EURO:
                return graphicAssets.coinTwoEuroWaitingRegion;
            case FIVE_EURO:
                return graphicAssets.coinFiveEuroWaitingRegion;
            // Unknown coin.
            default:
                return graphicAssets.coinOneEuroWaitingRegion;
        }
    }

    public final TextureRegion getDonatingCoinRegion(Coin coin) {
        switch (coin) {
            case ONE_EURO:
                return graphicAssets.coinOneEuroDonatingRegion;
            case TWO_EURO:
                return graphicAssets.coinTwoEuroDonatingRegion;
            case FIVE_EURO:
                return graphicAssets.coinFiveEuroDonatingRegion;
            // Unknown coin.
            default:
                return graphicAssets.coinOneEuroDonatingRegion;
        }
    }

    public final TextureRegion getDisabledCoinRegion(Coin coin) {
        switch (coin) {
            case ONE_EURO:
                return graphicAssets.coinOneEuroDisabledRegion;
            case TWO_EURO:
                return graphicAssets.coinTwoEuroDisabledRegion;
            case FIVE_EURO:
                return graphicAssets.coinFiveEuroDisabledRegion;
            // Unknown coin.
            default:
                return graphicAssets.coinOneEuroDisabledRegion;
        }
    }

    /**
     * The frame that reaches the limit adds no time. With 0.5 s frames, elapsed goes 0.5, 1.0, 1.5
     * and the fourth call runs the check and resets, so a check happens every 2 s.
     */
    public final void advanceTimer(float deltaTime) {
        if (elapsedTime >= 1.5f) {
            restartDonatorIfNeeded();
            elapsedTime = 0f;
        } else {
            elapsedTime += deltaTime;
        }
    }

    /**
     * Restarts only a donator that reports ready, disposing before initializing; the result tells
     * resume whether prices can be read directly.
     */
    public final boolean restartDonatorIfNeeded() {
        if (donator.isReady()) {
            donator.dispose();
            donator.init();
            return true;
        }
        return false;
    }

    /**
     * Places the eye at x −250 looking along +X at height 100 and depth −10, with Y as up.
     */
    public final void setupCamera() {
        OpenGL gl = getGLGameFragment().getGLGraphics();
        gl.glMatrixMode(OpenGL.MatrixMode.MODEL_VIEW);
        gl.glLoadIdentity();
        gl.gluLookAt(
            -250f,
            100f,
            -10f,
            0f,
            100f,
            -10f,
            0f,
            1f,
            0f
        );
    }

    /**
     * Centers the origin on the screen; for 1080×1920 the ranges are −540..540 by −960..960, so
     * sprite coordinates are offsets from the center.
     */
    public final void setupOrthoProjection() {
        GLGraphics gl = getGLGameFragment().getGLGraphics();
        int screenWidth = gl.getWidth();
        int screenHeight = gl.getHeight();
        float fHalfWidth = (float) screenWidth / 2f;
        float fHalfHeight = (float) screenHeight / 2f;
        gl.glOrthof(-fHalfWidth, fHalfWidth, -fHalfHeight, fHalfHeight, 1f, -1f);
    }

    public final void setupPerspective() {
        GLGraphics gl = getGLGameFragment().getGLGraphics();
        int screenWidth = gl.getWidth();
        int screenHeight = gl.getHeight();
        // Example: 1080×1920 gives an aspect of 0.5625 with a 53° vertical field of view, clipping
        // between 10 and 1000.
        float aspect = (float) screenWidth / screenHeight;
        gl.gluPerspective(53f, aspect, 10f, 1000f);
    }

    /**
     * Only fills missing entries, so existing texts are kept unless the map was cleared first, as
     * resume does.
     */
    public final void prepareCoinTexts() {
        for (Coin coin : Coin.VALUES) {
            GLText oldGlText = coinTexts.get(coin);
            if (oldGlText == null) {
                GLText newGlText = createCoinText(coin);
                coinTexts.put(coin, newGlText);
            }
        }
    }

    public final GLText createCoinText(Coin coin) {
        GLGraphics gl = getGLGameFragment().getGLGraphics();
        Display display = getGLGameFragment().getDisplay();
        int screenWidth = gl.getWidth();
        int screenHeight = gl.getHeight();
        float xDPI = display.getXDPI();
        float yDPI = display.getYDPI();
        DonationState.CoinLayout layout =
            coinLayout.getLayout(screenWidth, screenHeight, xDPI, yDPI);
        // Text width is limited to the coin diameter and centered within it.
        float spaceX = layout.getDiameter(coin);
        return new GLText(graphicAssets.glFont, spaceX, GLText.Align.CENTER);
    }

    public final void loadPigLook() {
        PigLookDescription look = app.getPigLookDescription();
        float turnAngle = look.getTurnAngle();
        float inclineAngle = look.getInclineAngle();
        positioner.setTurnAngle(turnAngle);
        positioner.setInclineAngle(inclineAngle);
    }

    public final void savePigLook() {
        PigLookDescription look = app.getPigLookDescription();
        float turnAngle = positioner.getTurnAngle();
        float inclineAngle = positioner.getInclineAngle();
        look.setTurnAngle(turnAngle);
        look.setInclineAngle(inclineAngle);
    }

    /**
     * Drawn at the origin, the screen center in the orthographic projection.
     */
    public final void drawArrow() {
        GLGraphics gl = getGLGameFragment().getGLGraphics();
        arrowBatcher.beginBatch(gl, graphicAssets.arrow);
        arrowBatcher.drawSprite(
            graphicAssets.arrowRegion, 0f, 0f, arrowSize, arrowSize
        );
        arrowBatcher.endBatch(gl);
    }

    /**
     * The selected coin is skipped; the others use disabled regions while a donation is in
     * progress.
     */
    public final void drawCoins() {
        GLGraphics gl = getGLGameFragment().getGLGraphics();
        Coin selectedCoin = donator.getSelectedCoin();
        boolean donating = isDonating();
        coinBatcher.beginBatch(gl, graphicAssets.coins);
        for (Coin coin : Coin.VALUES) {

            // Draw coins that are not involved in the donation.

            if (coin != selectedCoin) {
                drawCoin(coinBatcher, coin, donating);
            }
        }
        coinBatcher.endBatch(gl);
    }

    public final void drawCoinLabels() {
        GLGraphics gl = getGLGameFragment().getGLGraphics();
        Coin selectedCoin = donator.getSelectedCoin();
        // Same rule as isDonating: labels switch to the disabled text color while donating.
        boolean donating = donator.isReady() || (selectedCoin != null);
        gl.glEnable(OpenGLExt.CapExt.TEXT);
        textBatcher.beginBatch(gl, graphicAssets.font);
        for (Coin coin : Coin.VALUES) {

            // Draw text only for coins that are not involved in the donation.

            boolean draw = !((coin == selectedCoin) ||
                ((selectedCoin == null) && coinLayout.getFlag(coin)));

            if (draw && coinLayout.hasString(coin)) {
                applyTextColor(gl, !donating);
                drawCoinText(coin);
            }
        }
        textBatcher.endBatch(gl);
        gl.glDisable(OpenGLExt.CapExt.TEXT);
    }

    /**
     * Counts as donating when the donator is ready or any coin is selected.
     */
    public final boolean isDonating() {
        Coin selectedCoin = donator.getSelectedCoin();
        return donator.isReady() || (selectedCoin != null);
    }

    public final void drawCoin(
        SpriteBatcher batcher,
        Coin coin,
        boolean donating
    ) {
        TextureRegion textureRegion;
        // Donating forces the disabled region; otherwise a coin with a price shows the donating
        // region when its flag is set and the waiting region when not, and a coin with no string
        // is disabled.
        if (donating) {
            textureRegion = getDisabledCoinRegion(coin);
        } else if (coinLayout.hasString(coin)) {
            boolean getFlag = coinLayout.getFlag(coin);
            if (getFlag) {
                textureRegion = getDonatingCoinRegion(coin);
            } else {
                textureRegion = getWaitingCoinRegion(coin);
            }
        } else {
            textureRegion = getDisabledCoinRegion(coin);
        }
        drawCoinSprite(batcher, textureRegion, coin);
    }

    public final void applyBackgroundColor(OpenGL gl) {
        Colors colors = app.getMetronomeColors();
        Color backgroundColor;
        if (app.getAppSettings().isBlackBackground()) {
            backgroundColor = colors.DONATIONS_BLACK_BACKGROUND;
        } else {
            backgroundColor = colors.DONATIONS_BACKGROUND;
        }
        // Color channels from 0–255 are scaled to 0–1 for GL; for example 128 becomes about 0.502.
        gl.glClearColor(
            (float) backgroundColor.getRed() / 255f,
            (float) backgroundColor.getGreen() / 255f,
            (float) backgroundColor.getBlue() / 255f,
            (float) backgroundColor.getAlpha() / 255f
        );
    }

    public final void applyTextColor(OpenGLExt glExt, boolean enabled) {
        Colors colors = app.getMetronomeColors();
        Color textColor;
        // The black-background setting picks the light text palette, and enabled picks the normal
        // or disabled variant, giving four possible colors.
        if (app.getAppSettings().isBlackBackground()) {
            if (enabled) {
                textColor = colors.LIGHT_TEXT;
            } else {
                textColor = colors.LIGHT_TEXT_DISABLED;
            }
        } else {
            if (enabled) {
                textColor = colors.TEXT;
            } else {
                textColor = colors.TEXT_DISABLED;
            }
        }
        glExt.glTextColor(
            (float) textColor.getRed() / 255f,
            (float) textColor.getGreen() / 255f,
            (float) textColor.getBlue() / 255f,
            (float) textColor.getAlpha() / 255f
        );
    }
}
