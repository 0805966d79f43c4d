/*
 * Posted by FragmentRemovalAnimationListener after a removal animation ends. When the fragment's
 * c() is non-null, it calls a(null) and has the helper move the fragment to the state j() returns,
 * with zeros and false.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * {@code Runnable}, which helps to postpone removing {@link Fragment}.
 *
 */
public class FragmentRemovalRunnable implements Runnable {
    public final FragmentRemovalAnimationListener listener;

    public FragmentRemovalRunnable(FragmentRemovalAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.fragment.c() != null) {
            listener.fragment.a((View) null);
            listener.helper.moveFragmentToState(listener.fragment, listener.fragment.j(), 0, 0, false);
        }
    }
}
