package android.opengl;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.SurfaceHolder;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the window's part of a GLSurfaceView under Robolectric (no compositor): the view's
 * surface is created once the attached view is laid out with a size, changes with the layout, and
 * is destroyed when the view is detached, each reported to the holder's callbacks as a device's
 * SurfaceView does. The framework's own GL thread then runs on these events, its EGL being
 * {@link ShadowEglHelper}; onPause and onResume reach that thread, as on a device. Robolectric's
 * own reset, inherited here, ends the GL threads after each test.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends org.robolectric.shadows.ShadowGLSurfaceView {

    @RealObject
    private GLSurfaceView view;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        reflector(GLSurfaceViewReflector.class, view).setRenderer(renderer);
        Surface surface = new Surface();
        view.addOnLayoutChangeListener(surface);
        view.addOnAttachStateChangeListener(surface);
    }

    @Implementation
    protected void onPause() {
        reflector(GLSurfaceViewReflector.class, view).onPause();
    }

    @Implementation
    protected void onResume() {
        reflector(GLSurfaceViewReflector.class, view).onResume();
    }

    private final class Surface implements View.OnLayoutChangeListener, View.OnAttachStateChangeListener {
        private boolean created;
        private int width;
        private int height;

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (right - left <= 0 || bottom - top <= 0) {
                return;
            }
            FakeSurfaceHolder holder = getFakeSurfaceHolder();
            if (!created) {
                created = true;
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                    callback.surfaceCreated(holder);
                }
            }
            if (right - left != width || bottom - top != height) {
                width = right - left;
                height = bottom - top;
                holder.emitSurfaceChanged(holder.getRequestedFormat(), width, height);
            }
        }

        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            if (created) {
                created = false;
                width = 0;
                height = 0;
                FakeSurfaceHolder holder = getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                    callback.surfaceDestroyed(holder);
                }
            }
        }
    }

    @ForType(GLSurfaceView.class)
    interface GLSurfaceViewReflector {
        @Direct
        void setRenderer(GLSurfaceView.Renderer renderer);

        @Direct
        void onPause();

        @Direct
        void onResume();
    }
}
