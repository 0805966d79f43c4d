/*
 * Runs the game loop on its own thread. Each pass times the previous frame, lets the current
 * screen update and present, then stretches every layer bitmap onto the surface in order. resume
 * starts a new thread and pause clears running, then waits for that thread to end. running is
 * volatile so the loop sees the change made by pause on the other thread.
 */
package com.evnoza.arnold.framework.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class AndroidFastRenderView extends SurfaceView implements Runnable {
    public final AndroidCanvasGame canvasGame;
    public final Bitmap[] bitmaps;
    public SurfaceHolder holder;
    public Thread renderThread;
    public volatile boolean running;

    public AndroidFastRenderView(AndroidCanvasGame game, Bitmap[] bitmaps) {
        super(game);
        this.canvasGame = game;
        this.bitmaps = bitmaps;
        this.renderThread = null;
        this.holder = getHolder();
        setFocusable(true);
    }

    public void pause() {
        if (running) {
            running = false;
            if (renderThread != null) {
                // Keep waiting until the render thread has finished
                boolean joinedSuccessfully = false;
                while (!joinedSuccessfully) {
                    try {
                        renderThread.join();
                        joinedSuccessfully = true;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }

    public void resume() {
        if (!running) {
            running = true;
            renderThread = new Thread(this);
            renderThread.start();
        }
    }

    @Override
    public void run() {
        Rect destinationRect = new Rect();
        float deltaTime;
        long startTime = System.nanoTime();
        while (running) {
            // While the surface is not ready the loop skips drawing without resetting startTime,
            // so the first valid frame's delta includes the time spent waiting.
            if (!holder.getSurface().isValid())
                continue;

            // Nanoseconds to seconds: a 16,666,667 ns frame gives deltaTime ≈ 0.0167.
            deltaTime = (System.nanoTime() - startTime) / 1000000000.0f;
            startTime = System.nanoTime();

            canvasGame.getCurrentScreen().update(deltaTime);
            canvasGame.getCurrentScreen().present(deltaTime);

            Canvas canvas = holder.lockCanvas();
            if (bitmaps != null) {
                // Each layer is scaled from its full size (null source) onto the canvas clip
                // bounds. Index 0 is drawn first, so higher layers paint over it.
                canvas.getClipBounds(destinationRect);
                for (int i = 0; i < bitmaps.length; ++i)
                    canvas.drawBitmap(bitmaps[i], null, destinationRect, null);
            }
            holder.unlockCanvasAndPost(canvas);
        }
    }
}
