/*
 * Draws a lit 3D metronome under a perspective camera, then overlays six flat control buttons in
 * an orthographic pass, and passes touch events to a handler that changes the model's pose. Resume
 * uploads textures, sets GL state and both matrices, and on the first resume of this instance
 * loads the stored pose; pause frees textures and the skin and writes the pose back. Each update
 * hands the skin the matrix captured by the previous present together with the current scale, then
 * processes touches. Present draws body, key, accenter, pendulum and bob with their own
 * transforms. The positioner is the pose shared by dashboard, touch handler and rendering.
 */
package com.callania.metronomewifi.metronome;

import com.callania.metronomewifi.App;
import com.callania.metronomewifi.MetronomeLookDescription;
import com.callania.metronomewifi.assets.GraphicAssets;
import com.callania.metronomewifi.log.ILogger;
import com.callania.metronomewifi.manipulations.Positioner;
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
import com.evnoza.arnold.framework.gl.SpriteBatcher;
import com.evnoza.arnold.framework.gl.TextureRegion;

import java.util.List;

import unnamed.MetronomeTouchHandler;

/**
 * Экран визуализации модели метронома.
 */
public class ScreenMetronome extends GLScreen {

    // Приложение.
    public final App app;

    // Материал, используемый при отрисовке кнопок управления.
    public final static Material metronomeMaterial =
            new Material();

    // Скин метронома.
    public final MetronomeSkin skin;

    // Панель управления метрономом.
    public final MetronomeDashboard dashboard;

    // Обработчик касаний.
    public final MetronomeTouchHandler touchHandler;

    // Позиционировщик модели метронома.
    public final Positioner positioner;

    // Графические ресурсы экрана.
    public final GraphicAssets assets;

    // Точечный источник света.
    public final LightPoint pointLight;

    // Фоновый источник света.
    public final LightAmbient ambientLight;

    // Батчер спрайтов, используемый для отрисовки кнопок.
    public final SpriteBatcher spriteBatcher;

    // Матрица MVP, используемая для передачи координат скину.
    public float[] modelViewProjection;

    // Описание внешнего вида метронома применено.
    public boolean lookApplied;

    // Делегат setupFinished выполнен.
    public boolean setupNotified;

    static {

        // The material is static, so it is configured once when the class loads and shared by
        // every instance; white ambient and diffuse with no specular keep it from adding tint or
        // highlights when it is enabled for the button pass.
        metronomeMaterial.setAmbient(1.0f, 1.0f, 1.0f);
        metronomeMaterial.setDiffuse(1.0f, 1.0f, 1.0f);
        metronomeMaterial.setSpecular(0.0f, 0.0f, 0.0f);
        metronomeMaterial.setOpacity(1.0f);

    }

    /**
     * Конструктор.
     *
     * @param glGameFragment фрагмент анимационного цикла.
     * @param app            приложение.
     */
    public ScreenMetronome(GLGameFragment glGameFragment,
                           App app) {
        super(glGameFragment);


        this.app = app;

        // Skin and assets are obtained from the app, not created here, yet pause deletes their
        // textures and disposes the skin, and resume uploads and re-initialises them.
        this.skin = app.getMetronomeSkin();
        this.assets = app.getGraphicAssets();

        ILogger logger = app.getLogger();

        this.ambientLight = new LightAmbient();
        // A very dim ambient term, so nearly all shading comes from the point light.
        this.ambientLight.setColor(0.05f, 0.05f, 0.05f, 1.0f);

        this.pointLight = new LightPoint(OpenGL.LightIndex.LIGHT_0);
        this.pointLight.setAmbient(0.37f, 0.37f, 0.37f, 1.0f);
        this.pointLight.setDiffuse(0.58f, 0.58f, 0.58f, 1.0f);
        this.pointLight.setSpecular(0.22f, 0.22f, 0.22f, 1.0f);
        // This position is in unscaled model units; present overwrites it every frame with the
        // same vector multiplied by the model scale.
        this.pointLight.setPosition(500, 1000, 2000);

        // Three of these values repeat figures used elsewhere: 53 is the field of view in
        // setupPerspective, and 350 and 113 are the camera distance and height in setupCamera, so
        // they must be kept in step if either side changes.
        this.positioner = new Positioner(53.0f,
                60.0f,
                350.0f,
                94.0f,
                113.0f);
        this.positioner.setScalingEnabled(true);

        // Dashboard, touch handler and present all share this one positioner, which is how a touch
        // gesture ends up moving the drawn model.
        this.dashboard = new MetronomeDashboard(this.skin,
                this.positioner,
                logger);

        this.touchHandler = new MetronomeTouchHandler(this.dashboard,
                this.skin,
                this.positioner);

        // Capacity six matches the six drawButton calls made inside a single batch in drawButtons.
        this.spriteBatcher = new SpriteBatcher(6);

        // Sixteen floats hold one 4x4 matrix, filled by getMatrixModelViewProjection.
        this.modelViewProjection = new float[16];

        // Once set, this stays true for the lifetime of the instance, so later resumes keep the
        // positioner's current pose instead of reloading the stored one.
        this.lookApplied = false;

        this.setupNotified = false;

    }

    /**
     * Устанавливает цвет очистки в зависимости от темы оформления.
     *
     * @param gl средство рисования.
     */
    public final void applyClearColor(OpenGL gl) {

        // Colour channels are in 0..255 and are divided by 255 for GL; a red of 255 becomes 1.0
        // and 128 becomes about 0.502.
        Colors mc = app.getMetronomeColors();
        Color backgroundColor;
        if (app.getAppSettings().isBlackBackground()) {
            backgroundColor = mc.METRONOME_BLACK_BACKGROUND;
        } else {
            backgroundColor = mc.METRONOME_BACKGROUND;
        }
        gl.glClearColor(backgroundColor.getRed() / 255.0f,
                backgroundColor.getGreen() / 255.0f,
                backgroundColor.getBlue() / 255.0f,
                backgroundColor.getAlpha() / 255.0f);

    }

    /**
     * Применение сохранённого в памяти приложения описания внешнего вида метронома.
     */
    public final void applyLookDescription() {

        // Copies the two slide modes into the dashboard and six pose values into the positioner;
        // saveLookDescription copies the same eight values back the other way.
        MetronomeLookDescription mld = app.getMetronomeLookDescription();

        Positioner.HorizontalSlideAction horizontalSlideAction = mld.getHorizontalSlideAction();
        Positioner.VerticalSlideAction verticalSlideAction = mld.getVerticalSlideAction();
        this.dashboard.setHorizontalSlideAction(horizontalSlideAction);
        this.dashboard.setVerticalSlideAction(verticalSlideAction);

        float turnAngle = mld.getTurnAngle();
        float inclineAngle = mld.getInclineAngle();
        float scale = mld.getScale();
        float positionX = mld.getPositionX();
        float positionY = mld.getPositionY();
        float positionZ = mld.getPositionZ();
        this.positioner.setTurnAngle(turnAngle);
        this.positioner.setInclineAngle(inclineAngle);
        this.positioner.setScale(scale);
        this.positioner.setPositionX(positionX);
        this.positioner.setPositionY(positionY);
        this.positioner.setPositionZ(positionZ);

    }

    /**
     * Сохранение описания внешнего вида метронома в памяти приложения.
     */
    public final void saveLookDescription() {

        MetronomeLookDescription mld = app.getMetronomeLookDescription();

        Positioner.HorizontalSlideAction horizontalSlideAction =
                this.dashboard.getHorizontalSlideAction();
        Positioner.VerticalSlideAction verticalSlideAction =
                this.dashboard.getVerticalSlideAction();
        mld.setHorizontalSlideAction(horizontalSlideAction);
        mld.setVerticalSlideAction(verticalSlideAction);

        float turnAngle = this.positioner.getTurnAngle();
        float inclineAngle = this.positioner.getInclineAngle();
        float scale = this.positioner.getScale();
        float positionX = this.positioner.getPositionX();
        float positionY = this.positioner.getPositionY();
        float positionZ = this.positioner.getPositionZ();
        mld.setTurnAngle(turnAngle);
        mld.setInclineAngle(inclineAngle);
        mld.setScale(scale);
        mld.setPositionX(positionX);
        mld.setPositionY(positionY);
        mld.setPositionZ(positionZ);

    }

    /**
     * Устанавливает позицию камеры.
     */
    public final void setupCamera() {

        // The eye sits at (0, 113, 350) and looks at (0, 113, 0) with y up, so the view runs
        // straight along -z at a constant height of 113.
        OpenGL gl = getGLGameFragment().getGLGraphics();
        gl.glMatrixMode(OpenGL.MatrixMode.MODEL_VIEW);
        gl.glLoadIdentity();
        gl.gluLookAt(0f, 113.0f, 350.0f,
                0f, 113.0f, 0f,
                0f, 1f, 0f);

    }

    /**
     * Устанавливает ортографическую проекцию.
     */
    public final void setupOrthographic() {

        GLGraphics glg = getGLGameFragment().getGLGraphics();
        int screenWidth = glg.getWidth();
        int screenHeight = glg.getHeight();
        // The origin lands at the screen centre; a 1080x1920 surface gives x in -540..540 and y in
        // -960..960. glOrthof multiplies the current matrix, so present loads identity into the
        // projection first.
        float halfWidth = screenWidth / 2f;
        float halfHeight = screenHeight / 2f;
        glg.glOrthof(-halfWidth, halfWidth, -halfHeight, halfHeight, 1, -1);

    }

    /**
     * Устанавливает перспективную проекцию.
     */
    public final void setupPerspective() {

        GLGraphics glg = getGLGameFragment().getGLGraphics();
        // The aspect is width over height, so 1080x1920 gives 0.5625; near and far planes are 10
        // and 1000. The caller must select and clear the projection matrix first, as resume does.
        glg.gluPerspective(53.0f,
                (float) (glg.getWidth()) / (float) (glg.getHeight()),
                10.0f,
                1000.0f);

    }

    @Override
    public void start() {
    }

    @Override
    public void resume() {

        GLGraphics glg = getGLGameFragment().getGLGraphics();

        applyClearColor(glg);
        glg.glClear(OpenGL.BufferSet.COLOR_DEPTH);

        // Uploaded here and deleted in pause, so every resume must be preceded by a pause for
        // textures to be released.
        assets.metronomeModel.uploadTextures(glg, glg);
        assets.buttons.upload(glg, glg);

        glg.glViewport(0, 0, glg.getWidth(), glg.getHeight());

        glg.glEnable(OpenGL.Cap.DEPTH_TEST);
        glg.glEnable(OpenGL.LightingCap.LIGHTING);

        this.ambientLight.enable(glg);
        this.pointLight.enable(glg);

        // Projection is built before the camera so that the combined matrix read below is valid.
        glg.glMatrixMode(OpenGL.MatrixMode.PROJECTION);
        glg.glLoadIdentity();
        setupPerspective();

        glg.glMatrixMode(OpenGL.MatrixMode.MODEL_VIEW);
        glg.glLoadIdentity();
        setupCamera();

        // Captures an initial model-view-projection, so the first update gives the skin a real
        // matrix before any present has run.
        glg.getMatrixModelViewProjection(this.modelViewProjection);

        this.dashboard.resetMarking();
        this.touchHandler.reset();

        // The stored look is applied before skin.init, so the skin starts from the restored pose.
        if (false == this.lookApplied) {
            applyLookDescription();
            this.lookApplied = true;
        }

        this.skin.init();

        // Cleared on every resume, so the first present after each resume reports setupFinished
        // again.
        this.setupNotified = false;
    }

    @Override
    public void pause() {

        OpenGL gl = getGLGameFragment().getGLGraphics();

        this.assets.metronomeModel.deleteTextures(gl);
        this.assets.buttons.delete(gl);
        this.skin.dispose();

        // Writes the pose back so it is stored; the next resume of this same instance does not
        // reload it, because lookApplied is already true.
        saveLookDescription();

        this.pointLight.disable(gl);

        gl.glDisable(OpenGL.LightingCap.LIGHTING);
        gl.glDisable(OpenGL.Cap.DEPTH_TEST);

    }

    @Override
    public void stop() {
    }

    @Override
    public void dispose() {
    }

    @Override
    public void update(float deltaTime) {

        // Sampled before touches are processed, so the check below can see the moment the handler
        // goes from charged to not charged.
        boolean charged = this.touchHandler.charged();

        float scale = this.positioner.getScale();
        // The matrix is the one captured during the previous present (or in resume), so the skin
        // works one frame behind the drawing.
        this.skin.prepare(this.modelViewProjection, scale);

        List<Touchscreen.TouchEvent> events = getGLGameFragment().getTouchscreen().getTouchEvents();

        // Screen size and display are fetched only when there is at least one event to process.
        if (false == events.isEmpty()) {

            GLGameFragment glFragment = getGLGameFragment();
            GLGraphics glGraphics = glFragment.getGLGraphics();
            Display display = glFragment.getDisplay();
            float screenWidth = glGraphics.getWidth();
            float screenHeight = glGraphics.getHeight();

            for (Touchscreen.TouchEvent event : events) {
                this.touchHandler.touch(event, screenWidth, screenHeight, display);
            }

        }

        // Saves only on the transition from charged to not charged, once at the end of a gesture
        // rather than every frame.
        if (charged
                && false == this.touchHandler.charged()) {
            saveLookDescription();
        }

    }

    @Override
    public void present(float deltaTime) {

        GLGraphics gl = getGLGameFragment().getGLGraphics();

        applyClearColor(gl);
        gl.glClear(OpenGL.BufferSet.COLOR_DEPTH);

        gl.glMatrixMode(OpenGL.MatrixMode.MODEL_VIEW);
        // Saves the camera matrix; it is restored by the pop after the bob is drawn.
        gl.glPushMatrix();

        float positionX = this.positioner.getPositionX();
        float positionY = this.positioner.getPositionY();
        float positionZ = this.positioner.getPositionZ();
        float yaw = this.positioner.getTurnAngle();
        float pitch = this.positioner.getInclineAngle();
        float scale = this.positioner.getScale();
        float accenterDeltaX = this.skin.getAccenterDeltaX();
        float pendulumYaw = this.skin.getPendulumSlopeAngle();
        float pendulumPitch = this.skin.getPendulumInclineAngle();
        float bobDeltaY = this.skin.getBobDeltaY();
        float keyYaw = this.skin.getKeyTurnAngle();

        // The light moves with the model scale; at scale 0.5 it sits at (250, 500, 1000).
        this.pointLight.setPosition(500 * scale,
                1000 * scale,
                2000 * scale);
        this.pointLight.enable(gl);

        // Applied to vertices in reverse order: scale first, then yaw about y, then pitch about x,
        // then translation to the pose position.
        gl.glTranslatef(positionX, positionY, positionZ);
        gl.glRotatef(pitch, 1f, 0f, 0f);
        gl.glRotatef(yaw, 0f, 1f, 0f);
        gl.glScalef(scale, scale, scale);

        for (int i = 0; i < MetronomeSkin.BODY_PARTS.length; i++) {

            String bodyPartName = MetronomeSkin.BODY_PARTS[i];
            this.assets.metronomeModel.findUnit(bodyPartName).render(gl, gl);

        }

        // Captured after the whole-model transform but before any part's local transform, so it
        // describes the body's frame.
        gl.getMatrixModelViewProjection(this.modelViewProjection);

        // Translating to (0, 37, -2), rotating and translating back turns the key about an
        // x-parallel axis through that point; the push and pop keep this rotation off the parts
        // drawn later.
        gl.glPushMatrix();
        gl.glTranslatef(0.0f, 37.0f, -2.0f);
        gl.glRotatef(keyYaw, 1f, 0f, 0f);
        gl.glTranslatef(0.0f, -37.0f, 2.0f);

        for (int i = 0; i < MetronomeSkin.KEY_PARTS.length; i++) {

            String keyPartName = MetronomeSkin.KEY_PARTS[i];
            this.assets.metronomeModel.findUnit(keyPartName).render(gl, gl);

        }

        gl.glPopMatrix();

        gl.glPushMatrix();
        // The accenter only slides along the model's x axis, isolated by its own push and pop.
        gl.glTranslatef(accenterDeltaX, 0.0f, 0.0f);
        for (int i = 0; i < MetronomeSkin.ACCENTER_PARTS.length; i++) {

            String accenterPartName = MetronomeSkin.ACCENTER_PARTS[i];
            this.assets.metronomeModel.findUnit(accenterPartName).render(gl, gl);

        }
        gl.glPopMatrix();

        // Pivot at (0, 62, 39): the pendulum tilts about z by its slope angle, then about x by its
        // incline angle, around that point.
        gl.glTranslatef(0.0f, 62.0f, 39.0f);
        gl.glRotatef(pendulumYaw, 0f, 0f, 1f);
        gl.glRotatef(pendulumPitch, 1f, 0f, 0f);
        gl.glTranslatef(-0f, -62.0f, -39.0f);

        for (int i = 0; i < MetronomeSkin.PENDULUM_PARTS.length; i++) {

            String pendulumPartName = MetronomeSkin.PENDULUM_PARTS[i];
            this.assets.metronomeModel.findUnit(pendulumPartName).render(gl, gl);

        }

        // No push here, so the bob inherits the pendulum rotation and its offset runs along the
        // tilted pendulum axis.
        gl.glTranslatef(0.0f, bobDeltaY, 0.0f);

        for (int i = 0; i < MetronomeSkin.BOB_PARTS.length; i++) {

            String bobPartName = MetronomeSkin.BOB_PARTS[i];
            this.assets.metronomeModel.findUnit(bobPartName).render(gl, gl);

        }

        // Pops the matrix pushed before the model transform, restoring the camera for the button
        // pass and the next frame.
        gl.glPopMatrix();

        gl.glFlush();

        // Buttons are flat overlays, so lighting and depth testing are turned off and alpha
        // blending is turned on.
        gl.glDisable(OpenGL.LightingCap.LIGHTING);
        gl.glDisable(OpenGL.Cap.DEPTH_TEST);

        gl.glEnable(OpenGL.Cap.TEXTURE_2D);
        gl.glEnable(OpenGL.Cap.BLEND);
        gl.glBlendFunc(OpenGL.Factor.SRC_ALPHA, OpenGL.Factor.ONE_MINUS_SRC_ALPHA);

        gl.glMatrixMode(OpenGL.MatrixMode.MODEL_VIEW);
        // Both matrices are pushed and reset so the orthographic pass leaves the 3D matrices
        // untouched.
        gl.glPushMatrix();

        gl.glLoadIdentity();

        gl.glMatrixMode(OpenGL.MatrixMode.PROJECTION);
        gl.glPushMatrix();

        gl.glLoadIdentity();

        metronomeMaterial.enable(gl, gl);
        gl.glActiveTexture(1);

        setupOrthographic();
        drawButtons();

        metronomeMaterial.disable(gl, gl);

        // The mode is still PROJECTION here, so this pops the projection; model-view is popped
        // next after switching modes.
        gl.glPopMatrix();

        gl.glMatrixMode(OpenGL.MatrixMode.MODEL_VIEW);
        gl.glPopMatrix();

        gl.glDisable(OpenGL.Cap.BLEND);
        gl.glDisable(OpenGL.Cap.TEXTURE_2D);

        // Re-enabled for the next frame's 3D pass, because present does not enable them itself.
        gl.glEnable(OpenGL.Cap.DEPTH_TEST);
        gl.glEnable(OpenGL.LightingCap.LIGHTING);

        gl.glFlush();

        // Fires once per resume, after the first complete frame has been drawn.
        if (false == this.setupNotified) {
            this.setupNotified = true;
            this.app.getScreener().setupFinished();
        }

    }

    /**
     * Отрисовывает полный набор кнопок управления.
     */
    public final void drawButtons() {

        GLGraphics gl = getGLGameFragment().getGLGraphics();

        // All six buttons go into one batch between begin and end, within the batcher's capacity
        // of six.
        this.spriteBatcher.beginBatch(gl, this.assets.buttons);

        TextureRegion region;

        // When inclining is not possible the disabled variants are used; the decline button shows
        // passive while the pendulum is inclined.
        if (this.dashboard.isPendulumInclinePossible()) {
            if (this.dashboard.isPendulumInclined()) {
                region = this.assets.buttonDeclinedPendulumPassiveRegion;
            } else {
                region = this.assets.buttonDeclinedPendulumActiveRegion;
            }
        } else {
            if (this.dashboard.isPendulumInclined()) {
                region = this.assets.buttonDeclinedPendulumPassiveDisabledRegion;
            } else {
                region = this.assets.buttonDeclinedPendulumActiveDisabledRegion;
            }
        }
        drawButton(this.spriteBatcher,
                region,
                MetronomeDashboard.Marking.Button.DECLINE_PENDULUM);

        // Mirrors the decline button: active while the pendulum is inclined, passive otherwise.
        if (this.dashboard.isPendulumInclinePossible()) {
            if (this.dashboard.isPendulumInclined()) {
                region = this.assets.buttonInclinedPendulumActiveRegion;
            } else {
                region = this.assets.buttonInclinedPendulumPassiveRegion;
            }
        } else {
            if (this.dashboard.isPendulumInclined()) {
                region = this.assets.buttonInclinedPendulumActiveDisabledRegion;
            } else {
                region = this.assets.buttonInclinedPendulumPassiveDisabledRegion;
            }
        }
        drawButton(this.spriteBatcher,
                region,
                MetronomeDashboard.Marking.Button.INCLINE_PENDULUM);

        // Each button of the turn/move pair is active only when the dashboard's horizontal action
        // equals its own value.
        if (this.dashboard.getHorizontalSlideAction() == Positioner.HorizontalSlideAction.TURN) {
            region = this.assets.buttonTurnActiveRegion;
        } else {
            region = this.assets.buttonTurnPassiveRegion;
        }
        drawButton(this.spriteBatcher,
                region,
                MetronomeDashboard.Marking.Button.TURN);

        if (this.dashboard.getHorizontalSlideAction() == Positioner.HorizontalSlideAction.MOVE) {
            region = this.assets.buttonMoveHorizontalActiveRegion;
        } else {
            region = this.assets.buttonMoveHorizontalPassiveRegion;
        }
        drawButton(this.spriteBatcher,
                region,
                MetronomeDashboard.Marking.Button.MOVE_HORIZONTAL);

        // Same scheme for the vertical pair: active only when the vertical action matches.
        if (this.dashboard.getVerticalSlideAction() == Positioner.VerticalSlideAction.INCLINE) {
            region = this.assets.buttonInclineActiveRegion;
        } else {
            region = this.assets.buttonInclinePassiveRegion;
        }
        drawButton(this.spriteBatcher,
                region,
                MetronomeDashboard.Marking.Button.INCLINE);

        if (this.dashboard.getVerticalSlideAction() == Positioner.VerticalSlideAction.MOVE) {
            region = this.assets.buttonMoveVerticalActiveRegion;
        } else {
            region = this.assets.buttonMoveVerticalPassiveRegion;
        }
        drawButton(this.spriteBatcher,
                region,
                MetronomeDashboard.Marking.Button.MOVE_VERTICAL);

        this.spriteBatcher.endBatch(gl);

    }

    /**
     * Отрисовывает кнопку управления с указанными параметрами.
     *
     * @param spriteBatcher батчер, используемый для отрисовки кнопки.
     * @param region        блок текстурных координат кнопки.
     * @param button        константа кнопки управления.
     */
    public final void drawButton(SpriteBatcher spriteBatcher,
                                 TextureRegion region,
                                 MetronomeDashboard.Marking.Button button) {

        GLGameFragment glf = getGLGameFragment();
        GLGraphics glg = glf.getGLGraphics();
        Display disp = glf.getDisplay();
        float screenWidth = glg.getWidth();
        float screenHeight = glg.getHeight();
        // The marking is requested for every button with the current display and surface size, so
        // all six are laid out for the same screen.
        MetronomeDashboard.Marking mark = this.dashboard.getMarking(disp, screenWidth, screenHeight);

        float markSize = mark.getMarkSize();
        float markCentreX = mark.getX(button);
        float markCentreY = mark.getY(button);
        // Each button is a square of markSize centred at the mark's point for that button.
        spriteBatcher.drawSprite(region, markCentreX, markCentreY, markSize, markSize);

    }

}
