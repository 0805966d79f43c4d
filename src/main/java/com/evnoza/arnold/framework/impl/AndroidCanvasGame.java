/*
 * Activity base for games drawn on a canvas. createView builds layered canvas graphics at the view
 * size and a render view that draws their bitmaps, and the lifecycle hooks forward each event to
 * the current screen. On pause the render thread stops before the screen pauses. On resume the
 * screen resumes before the thread restarts, so the loop never updates a paused screen.
 */
package com.evnoza.arnold.framework.impl;

import android.graphics.Bitmap;
import android.view.View;

import com.evnoza.arnold.framework.Pixmap;
import com.evnoza.arnold.framework.Presettings;
import com.evnoza.arnold.framework.canvas.CanvasGame;
import com.evnoza.arnold.framework.canvas.CanvasGraphics;

public abstract class AndroidCanvasGame extends AndroidBlindGame implements CanvasGame {
    public AndroidFastRenderView renderView;
    public AndroidCanvasGraphics canvasGraphics;

    @Override
    public View createView(float viewWidth, float viewHeight) {
        Presettings presettings = getGameApp().getPresettings();
        int layersCount = presettings.getLayersCount();
        // Layer 0 gets the background format and every later layer the top-layer format. For
        // example, 3 layers give background, top, top, and a count of 0 or less still yields one
        // background layer.
        if (layersCount < 1) {
            layersCount = 1;
        }
        Pixmap.Format[] layerFormats = new Pixmap.Format[layersCount];
        layerFormats[0] = presettings.getCanvasGraphicsBackgroundFormat();
        for (int i = 1; i < layersCount; ++i) {
            layerFormats[i] = presettings.getCanvasGraphicsTopLayersFormat();
        }
        canvasGraphics = new AndroidCanvasGraphics(layersCount, viewWidth, viewHeight, layerFormats);
        Bitmap[] bitmaps = canvasGraphics.getBitmaps();
        renderView = new AndroidFastRenderView(this, bitmaps);
        return renderView;
    }

    @Override
    public void destroying() {
        getCurrentScreen().dispose();
    }

    @Override
    public void pausing() {
        renderView.pause();
        getCurrentScreen().pause();
    }

    @Override
    public void resuming() {
        getCurrentScreen().resume();
        renderView.resume();
    }

    @Override
    public void starting() {
        getCurrentScreen().start();
    }

    @Override
    public void stopping() {
        getCurrentScreen().stop();
    }

    @Override
    public CanvasGraphics getCanvasGraphics() {
        return canvasGraphics;
    }
}
