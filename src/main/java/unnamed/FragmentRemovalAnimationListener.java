package unnamed;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.view.animation.Animation;

/**
 * Listener of animation removing {@link Fragment}.
 *
 */
public class FragmentRemovalAnimationListener extends FragmentTransitionHelper.AnimationEndListener {
    /**
     * Parent transition helper.
     */
    public final FragmentTransitionHelper helper;

    /**
     * Container from which fragment is removed.
     */
    public final ViewGroup container;

    /**
     * The removed fragment.
     */
    public final Fragment fragment;

    /**
     * Constructor of adapter.
     *
     * @param helper           parent transition helper
     * @param listener         the wrapped animation listener
     * @param container        container from which fragment is removed
     * @param fragment         the removed fragment
     */
    public FragmentRemovalAnimationListener(FragmentTransitionHelper helper,
                                     Animation.AnimationListener listener,
                                     ViewGroup container,
                                     Fragment fragment) {
        super(listener);
        this.helper = helper;
        this.container = container;
        this.fragment = fragment;
    }

    /**
     * The wrapped listener is notified first through super. Removal is posted to the container's
     * queue, so it runs after this animation callback returns rather than inside it.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        super.onAnimationEnd(animation);
        container.post(new FragmentRemovalRunnable(this));
    }
}
