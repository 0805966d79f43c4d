/*
 * Loads the app's sounds, 3D models, textures, texture regions and font on a background thread. It
 * fills SoundAssets and GraphicAssets with them and marks each set READY when done; it can also
 * dispose either set. ensureAssetsLoading starts one thread per loading pass. run reloads only a
 * set whose state is NOT_READY, sounds first and graphics second, and stopAssetsLoading interrupts
 * the thread and waits for it to end. Sound readiness comes from the loader's per-sound completion
 * callback, which counts successful loads. Graphics loading checks for interruption between steps
 * and disposes what it has loaded on interruption or on a load error.
 */
package com.callania.metronomewifi.assets;

import com.evnoza.arnold.framework.AssetsLoader;
import com.evnoza.arnold.framework.Pixmap;
import com.evnoza.arnold.framework.Sound;
import com.evnoza.arnold.framework.gl.TexFactory;
import com.evnoza.arnold.framework.gl.Texture;
import com.evnoza.arnold.framework.gl.TextureRegion;
import com.evnoza.arnold.framework.gl.model.Model3D;
import com.evnoza.arnold.framework.gl.text.FontDescription;
import com.evnoza.arnold.framework.gl.text.GLFont;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Класс, обеспечивающий загрузку, хранение и выгрузку ресурсов (ассетов) PigWiFi-Metronome, а также
 * позволяющий получить актуальный статус загрузки ассетов.
 */
public class AssetsManager implements Runnable, AssetsLoader.OnAnotherSoundLoadCompleteListener
{
    private final SoundAssets soundAssets;
    private final GraphicAssets graphicAssets;
    private final AssetsLoader loader;
    private final TexFactory texFactory;
    // Поток загрузки ассетов.
    private volatile Thread loaderThread;
    // Признак того, что выполняется загрузка ассетов.
    private volatile boolean loading;
    /**
     * Written before the loader thread is started, and Thread.start makes that write visible to
     * run.
     */
    private boolean highDensity;

    /**
     * Конструктор.
     *
     * @param soundAssets    аудио-ассеты.
     * @param graphicAssets  графические ассеты.
     * @param loader         загрузчик ресурсов (ассетов) приложения.
     * @param texFactory     фабрика текстур.
     */
    public AssetsManager(SoundAssets soundAssets, GraphicAssets graphicAssets, AssetsLoader loader,
                  TexFactory texFactory)
    {
        this.soundAssets = soundAssets;
        this.graphicAssets = graphicAssets;
        this.loader = loader;
        this.texFactory = texFactory;
        // Поток загрузки ассетов.
        loaderThread = null;
        // По умолчанию ассеты еще не загружаются.
        loading = false;

        // From here on the loader reports every finished sound load to onAnotherSoundLoadComplete.
        loader.setOnAnotherSoundLoadCompleteListener(this);
    }

    /**
     * Разрушить аудио-ассеты.
     * Статус звуков будет соответсвовать состоянию
     * "Не готовы к использованию".
     */
    public void disposeSoundAssetsInThisThread()
    {
        // Also resets the ready counter to zero and the state to NOT_READY, so the next loading
        // pass reloads the sounds.
        releaseSounds();
    }

    /**
     * Разрушить графические ассеты.
     * Статус графических ассетов будет соответсвовать состоянию
     * "Не готовы к использованию".
     */
    public void disposeGraphicAssetsInThisThread()
    {
        // Setting NOT_READY first means getState already reports not ready while the objects are
        // being disposed.
        graphicAssets.setState(GraphicAssets.State.NOT_READY);
        disposeGraphicAssets();
    }

    /**
     * Запустить загрузку ассетов.
     *
     * @param highDensity признак HD (<code>true</code>).
     */
    public void ensureAssetsLoading(boolean highDensity)
    {
        // While a pass is running, the call does nothing and its highDensity argument is ignored.
        if (!loading)
        {
            loading = true;
            this.highDensity = highDensity;
            // A new thread for each pass; run clears loading in its finally block, so a later call
            // can start another pass.
            loaderThread = new Thread(this);
            loaderThread.start();
        }
    }

    /**
     * Остановить загрузку ассетов и дождаться завершения этого процесса.
     * Метод может прервать поток, но не закончит работать до тех пор,
     * пока поток не закончит работать.
     */
    public void stopAssetsLoading()
    {
        // If run has already finished, loading is false and the method returns at once.
        if (loading)
        {
            Thread t = loaderThread;
            loading = false;

            if (t != null) {
                t.interrupt();
                // join is called again after each interrupt of the caller, whose interrupt status
                // is restored, so the method returns only once t has ended.
                while (true) {
                    try {
                        t.join();
                        break;
                    }
                    catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }

    /**
     * Initiate loading the assets. This method is executed in secondary thread.
     */
    @Override
    public void run()
    {
        try {
            // Загрузка аудио-ассетов.
            SoundAssets.State soundAssetsState = soundAssets.getState();
            // Only NOT_READY causes a reload; releaseSounds comes first because it zeroes the
            // counter that the completion callbacks increment for the new loads.
            switch (soundAssetsState) {
                case NOT_READY: {
                    releaseSounds();
                    loadSounds();
                    waitForSounds();
                    break;
                }
                default: {
                    // Ничего не делаем - ресурсы уже загружены.
                }
            }

            // Загрузка графических ассетов.
            GraphicAssets.State graphicAssetsState = graphicAssets.getState();
            switch (graphicAssetsState) {
                case NOT_READY: {
                    // Disposing first frees whatever an earlier interrupted or failed pass left
                    // behind.
                    disposeGraphicAssets();
                    loadGraphics(highDensity);
                    // Reached only if loadGraphics returned normally; an InterruptedException or a
                    // load error skips it, leaving NOT_READY.
                    graphicAssets.setState(GraphicAssets.State.READY);
                    break;
                }
                default: {
                    // Ничего не делаем - ресурсы уже загружены.
                }
            }
        }
        catch (InterruptedException e) {
            // The interrupt status is restored for the thread's owner; a RuntimeException from a
            // load error is not caught here and ends the thread, while finally still clears
            // loading.
            Thread.currentThread().interrupt();
        }
        finally {
            loading = false;
        }
    }

    @Override
    public void onAnotherSoundLoadComplete(boolean result) {
        // Failed loads are not counted, so after a failure the count cannot reach TOTAL_SOUNDS and
        // waitForSounds keeps polling until the thread is interrupted.
        if (result) {
            soundAssets.incReadySoundsCount();
        }
    }

    /**
     * Ensure sounds loading.
     */
    private void loadSounds()
    {
        // These four loads must match TOTAL_SOUNDS, which is 4, because waitForSounds compares the
        // counter against it.
        soundAssets.pigLuckOneEuro = loader.loadSound("pigLuckOneEuro.wav");
        soundAssets.pigLuckTwoEuro = loader.loadSound("pigLuckTwoEuro.wav");
        soundAssets.pigLuckFiveEuro = loader.loadSound("pigLuckFiveEuro.wav");
        soundAssets.pigSorrow = loader.loadSound("pigSorrow.wav");
    }

    /**
     * Waiting for readiness of all sounds.
     *
     * @throws InterruptedException when thread is interrupted.
     */
    private void waitForSounds() throws InterruptedException
    {
        // Polls every 300 ms; if all four callbacks arrive within the first 600 ms, the loop
        // breaks on its third check at the latest.
        while (! Thread.currentThread().isInterrupted()) {
            if (soundAssets.getReadySoundsCount() < SoundAssets.TOTAL_SOUNDS) {
                try {
                    TimeUnit.MILLISECONDS.sleep(300);
                }
                catch (InterruptedException e) {
                    // This should stop the thread.
                    // Throw the exception to notify the callers.
                    throw new InterruptedException();
                }
            } else {
                break;
            }
        }

        // Звуки готовы, только если загружены все.
        if (soundAssets.getReadySoundsCount() == SoundAssets.TOTAL_SOUNDS) {
            soundAssets.setState(SoundAssets.State.READY);
        }
    }

    /**
     * Разрушить аудио-ассеты.
     */
    private void releaseSounds()
    {
        if (soundAssets.pigLuckOneEuro != null) {
            soundAssets.pigLuckOneEuro.dispose();
            soundAssets.pigLuckOneEuro = null;
        }

        if (soundAssets.pigLuckTwoEuro != null) {
            soundAssets.pigLuckTwoEuro.dispose();
            soundAssets.pigLuckTwoEuro = null;
        }

        if (soundAssets.pigLuckFiveEuro != null) {
            soundAssets.pigLuckFiveEuro.dispose();
            soundAssets.pigLuckFiveEuro = null;
        }

        if (soundAssets.pigSorrow != null) {
            soundAssets.pigSorrow.dispose();
            soundAssets.pigSorrow = null;
        }

        // Reset so that the next pass counts its callbacks from zero.
        soundAssets.setReadySoundsCount(0);
        soundAssets.setState(SoundAssets.State.NOT_READY);
    }

    /**
     * Загрузить графические ассеты.
     *
     * @param highDensity признак HD (<code>true</code>).
     * @throws InterruptedException когда поток был прерван.
     */
    private void loadGraphics(boolean highDensity) throws InterruptedException
    {
        // Each step loads, then checks for interruption; checkInterrupted disposes everything
        // loaded so far before throwing.
        graphicAssets.metronomeModel = loadModel("metronome.dat");
        checkInterrupted();
        graphicAssets.metronomeModel.createTextures(texFactory);
        // Удаляем сырые данные модели метронома,
        // чтобы освободить память под другие ресурсы.
        graphicAssets.metronomeModel.skipRawData();
        checkInterrupted();

        graphicAssets.metronomeGeometryModel = loadModel("metronomeGeometry.dat");
        checkInterrupted();

        graphicAssets.pigModel = loadModel("pig.dat");
        checkInterrupted();
        graphicAssets.pigModel.createTextures(texFactory);
        // Удаляем сырые данные модели поросенка,
        // чтобы освободить память под другие ресурсы.
        graphicAssets.pigModel.skipRawData();
        checkInterrupted();

        // Выведем из оборота временную память.
        System.gc();

        // The button texture is a 4 x 4 grid, so createButtonRegions depends on this texture being
        // assigned first; the coin and arrow textures are used the same way.
        graphicAssets.buttons = texFactory.createTexture("buttons.png", Pixmap.Format.ARGB8888,
                TexFactory.MipMap.CREATE);
        createButtonRegions();
        checkInterrupted();

        graphicAssets.coins = texFactory.createTexture("coins.png", Pixmap.Format.ARGB8888,
                TexFactory.MipMap.CREATE);
        createCoinRegions();
        checkInterrupted();

        graphicAssets.arrow = texFactory.createTexture("arrow.png", Pixmap.Format.ARGB8888,
                TexFactory.MipMap.CREATE);
        createArrowRegion();
        checkInterrupted();

        // The font texture must exist before the description is loaded, because the GLFont is
        // built from graphicAssets.font.
        loadFontTexture(highDensity);
        checkInterrupted();
        loadFontDescription(highDensity);
    }

    /**
     * Загрузить модель 3D-объекта.
     *
     * @return модель 3D-объекта.
     */
    private Model3D loadModel(String asset)
    {
        Model3D result;
        InputStream inputStream = null;

        try {
            inputStream = loader.loadAsset(asset);
            // A null model and an IOException are both turned into a RuntimeException by
            // throwLoadError, which disposes the graphics first; finally closes the stream in
            // every case.
            result = Model3D.load(inputStream);

            if (null != result) {
                // OK.
            } else {
                throwLoadError("Failed to load model from file: "+asset);
            }
        }
        catch (IOException e) {
            // throwLoadError always throws, so the AssertionError below is never reached.
            throwLoadError("Fail: " + e.toString());
            // Код, выполнение которого невозможно.
            // Успокаивает компилятор.
            throw new AssertionError();
        }
        finally {
            closeStream(inputStream);
        }

        return result;
    }

    private void loadFontTexture(boolean highDensity)
    {
        // highDensity picks the 64-pixel font files, otherwise the 32-pixel ones; the description
        // file below is chosen the same way so that it matches this texture.
        String asset = highDensity ? "font64.png" : "font32.png";

        graphicAssets.font = texFactory.createTexture(asset, Pixmap.Format.RGB565,
                TexFactory.MipMap.NONE);
    }

    private void loadFontDescription(boolean highDensity)
    {
        InputStream inputStream = null;

        try {
            String asset = highDensity ? "font64Description.dat" : "font32Description.dat";
            inputStream = loader.loadAsset(asset);
            // A null description is treated as a load error, like a failed model.
            FontDescription fontDescription = FontDescription.load(inputStream);

            if (null != fontDescription) {
                graphicAssets.glFont = new GLFont(graphicAssets.font,
                        fontDescription);
            } else {
                throwLoadError("Failed to load font description");
            }
        }
        catch (IOException e) {
            throwLoadError("Fail: " + e.toString());
            // Код, выполнение которого невозможно.
            // Успокаивает компилятор.
            throw new AssertionError();
        }
        finally {
            closeStream(inputStream);
        }
    }

    /**
     * Создание регионов текстур, относящихся к кнопкам.
     */
    private void createButtonRegions()
    {
        // Текстура кнопок разбита на ячейки 64 x 64.

        // Кнопки отклоненного маятника:

        graphicAssets.buttonDeclinedPendulumPassiveRegion =
                new TextureRegion(graphicAssets.buttons, 0, 0, 64, 64);
        // Within each row the x offset steps by 64 per column and rows step y by 64, so the 16
        // cells cover 256 x 256 pixels from the corner; for example, buttonInclineActiveRegion at
        // (192, 128) is column 3 of row 2.
        graphicAssets.buttonDeclinedPendulumActiveRegion =
                new TextureRegion(graphicAssets.buttons, 64, 0, 64, 64);
        graphicAssets.buttonDeclinedPendulumPassiveDisabledRegion =
                new TextureRegion(graphicAssets.buttons, 128, 0, 64, 64);
        graphicAssets.buttonDeclinedPendulumActiveDisabledRegion =
                new TextureRegion(graphicAssets.buttons, 192, 0, 64, 64);

        // Кнопки наклоненного маятника:

        graphicAssets.buttonInclinedPendulumPassiveRegion =
                new TextureRegion(graphicAssets.buttons, 0, 64, 64, 64);
        graphicAssets.buttonInclinedPendulumActiveRegion =
                new TextureRegion(graphicAssets.buttons, 64, 64, 64, 64);
        graphicAssets.buttonInclinedPendulumPassiveDisabledRegion =
                new TextureRegion(graphicAssets.buttons, 128, 64, 64, 64);
        graphicAssets.buttonInclinedPendulumActiveDisabledRegion =
                new TextureRegion(graphicAssets.buttons, 192, 64, 64, 64);

        // Поворот:

        graphicAssets.buttonTurnPassiveRegion =
                new TextureRegion(graphicAssets.buttons, 0, 128, 64, 64);
        graphicAssets.buttonTurnActiveRegion =
                new TextureRegion(graphicAssets.buttons, 64, 128, 64, 64);

        // Наклон:

        graphicAssets.buttonInclinePassiveRegion =
                new TextureRegion(graphicAssets.buttons, 128, 128, 64, 64);
        graphicAssets.buttonInclineActiveRegion =
                new TextureRegion(graphicAssets.buttons, 192, 128, 64, 64);

        // Перемещение:

        graphicAssets.buttonMoveHorizontalPassiveRegion =
                new TextureRegion(graphicAssets.buttons, 0, 192, 64, 64);
        graphicAssets.buttonMoveHorizontalActiveRegion =
                new TextureRegion(graphicAssets.buttons, 64, 192, 64, 64);
        graphicAssets.buttonMoveVerticalPassiveRegion =
                new TextureRegion(graphicAssets.buttons, 128, 192, 64, 64);
        graphicAssets.buttonMoveVerticalActiveRegion =
                new TextureRegion(graphicAssets.buttons, 192, 192, 64, 64);
    }

    private void createArrowRegion()
    {
        // One region covering the whole 256 x 256 area from the texture's corner.
        graphicAssets.arrowRegion =
            new TextureRegion(graphicAssets.arrow, 0, 0, 256, 256);
    }

    /**
     * Создание регионов текстур, относящихся к монеткам.
     */
    private void createCoinRegions()
    {
        // Монетка 1 EUR:

        graphicAssets.coinOneEuroDisabledRegion =
            new TextureRegion(graphicAssets.coins, 0, 0, 170, 170);
        // The coin texture is a 3 x 3 grid of 170-pixel cells: columns for disabled, waiting and
        // donating at x 0, 170 and 340, and rows for 1, 2 and 5 EUR at y 0, 170 and 340, so it
        // spans 510 x 510 pixels.
        graphicAssets.coinOneEuroWaitingRegion =
            new TextureRegion(graphicAssets.coins, 170, 0, 170, 170);
        graphicAssets.coinOneEuroDonatingRegion =
            new TextureRegion(graphicAssets.coins, 340, 0, 170, 170);

        // Монетка 2 EUR:

        graphicAssets.coinTwoEuroDisabledRegion =
                new TextureRegion(graphicAssets.coins, 0, 170, 170, 170);
        graphicAssets.coinTwoEuroWaitingRegion =
                new TextureRegion(graphicAssets.coins, 170, 170, 170, 170);
        graphicAssets.coinTwoEuroDonatingRegion =
                new TextureRegion(graphicAssets.coins, 340, 170, 170, 170);

        // Монетка 5 EUR:

        graphicAssets.coinFiveEuroDisabledRegion =
                new TextureRegion(graphicAssets.coins, 0, 340, 170, 170);
        graphicAssets.coinFiveEuroWaitingRegion =
                new TextureRegion(graphicAssets.coins, 170, 340, 170, 170);
        graphicAssets.coinFiveEuroDonatingRegion =
                new TextureRegion(graphicAssets.coins, 340, 340, 170, 170);
    }

    private void closeStream(InputStream stream)
    {
        if (stream != null) {
            try {
                stream.close();
            }
            catch (IOException e) {
                // A failure to close also counts as a load error and disposes the graphics.
                throwLoadError("Fail: " + e.toString());
            }
        }
    }

    private void throwLoadError(String msg)
    {
        // Disposing before throwing leaves the failed pass with its models and textures freed and
        // its state NOT_READY.
        disposeGraphicAssets();
        throw new RuntimeException(msg);
    }

    /**
     * Разрушить графические ассеты.
     */
    private void disposeGraphicAssets()
    {
        // Each object is disposed only if present, and its field is nulled, so calling this twice
        // or on a partly loaded set is harmless.
        if (graphicAssets.metronomeModel != null)
        {
            graphicAssets.metronomeModel.dispose();
            graphicAssets.metronomeModel = null;
        }

        if (graphicAssets.metronomeGeometryModel != null)
        {
            graphicAssets.metronomeGeometryModel.dispose();
            graphicAssets.metronomeGeometryModel = null;
        }

        if (graphicAssets.pigModel != null)
        {
            graphicAssets.pigModel.dispose();
            graphicAssets.pigModel = null;
        }

        if (graphicAssets.buttons != null)
        {
            graphicAssets.buttons.dispose();
            graphicAssets.buttons = null;
        }

        if (graphicAssets.coins != null)
        {
            graphicAssets.coins.dispose();
            graphicAssets.coins = null;
        }

        if (graphicAssets.arrow != null)
        {
            graphicAssets.arrow.dispose();
            graphicAssets.arrow = null;
        }

        if (graphicAssets.font != null)
        {
            graphicAssets.font.dispose();
            graphicAssets.font = null;
        }

        // Marks the set NOT_READY after disposal, so run reloads it on the next pass.
        graphicAssets.setState(GraphicAssets.State.NOT_READY);
    }

    /**
     * Checks for interrupted thread. throws interrupted exception on interrupt.
     * Call this method after task processing to unwind to {@code run} method.
     *
     * @throws InterruptedException when thread is interrupted.
     */
    private void checkInterrupted() throws InterruptedException
    {
        // Thread.interrupted clears the flag, so the thrown exception carries the signal up to
        // run, which sets the flag again.
        if (Thread.interrupted()) {
            disposeGraphicAssets();
            throw new InterruptedException();
        }
    }
}
