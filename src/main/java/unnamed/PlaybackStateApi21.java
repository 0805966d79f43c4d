/*
 * Static bridge to the API 21 PlaybackState and its CustomAction, taking and returning plain
 * Object so the callers' signatures do not name those framework classes. Readers cast the argument
 * and forward to the matching getter. createPlaybackState and createCustomAction build new
 * instances through the framework builders.
 */
package unnamed;

import android.media.session.PlaybackState;
import android.os.Bundle;
import android.support.annotation.RequiresApi;

import java.util.Iterator;
import java.util.List;

/**
 * Callers must check that the platform is at API 21 or later first, because these framework
 * classes do not exist below it.
 */
@RequiresApi(21)
public class PlaybackStateApi21 {
    /**
     * Every reader throws ClassCastException if the argument is not a PlaybackState, and
     * NullPointerException on null.
     */
    public static long getActions(Object playbackState) {
        return ((PlaybackState) playbackState).getActions();
    }

    public static long getActiveQueueItemId(Object playbackState) {
        return ((PlaybackState) playbackState).getActiveQueueItemId();
    }

    public static long getBufferedPosition(Object playbackState) {
        return ((PlaybackState) playbackState).getBufferedPosition();
    }

    /**
     * A raw cast widens List<CustomAction> to List<Object>; the elements stay framework
     * CustomAction objects, which CustomActionApi21 can read.
     */
    public static List<Object> getCustomActions(Object playbackState) {
        return (List) ((PlaybackState) playbackState).getCustomActions();
    }

    public static CharSequence getErrorMessage(Object playbackState) {
        return ((PlaybackState) playbackState).getErrorMessage();
    }

    public static long getLastPositionUpdateTime(Object playbackState) {
        return ((PlaybackState) playbackState).getLastPositionUpdateTime();
    }

    public static float getPlaybackSpeed(Object playbackState) {
        return ((PlaybackState) playbackState).getPlaybackSpeed();
    }

    public static long getPosition(Object playbackState) {
        return ((PlaybackState) playbackState).getPosition();
    }

    public static int getState(Object playbackState) {
        return ((PlaybackState) playbackState).getState();
    }

    /**
     * Position, speed and update time go into a single setState call. customActions must be
     * non-null, since it is iterated unconditionally, and it must hold only framework CustomAction
     * objects.
     */
    public static Object createPlaybackState(int state, long position, long bufferedPosition, float playbackSpeed, long actions, CharSequence errorMessage, long updateTime, List<Object> customActions, long activeQueueItemId) {
        PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
        stateBuilder.setState(state, position, playbackSpeed, updateTime);
        stateBuilder.setBufferedPosition(bufferedPosition);
        stateBuilder.setActions(actions);
        stateBuilder.setErrorMessage(errorMessage);
        // Each element is cast on its own, so a wrong type throws ClassCastException partway
        // through, before build.
        Iterator iterator = customActions.iterator();

        while(iterator.hasNext()) {
            PlaybackState.CustomAction customAction = (PlaybackState.CustomAction)iterator.next();
            stateBuilder.addCustomAction(customAction);
        }

        stateBuilder.setActiveQueueItemId(activeQueueItemId);
        return stateBuilder.build();
    }

    /**
     * The same Object-typed bridge for PlaybackState.CustomAction.
     */
    public static final class CustomActionApi21 {
        public static String getAction(Object customAction) {
            return ((android.media.session.PlaybackState.CustomAction)customAction).getAction();
        }

        public static Bundle getExtras(Object customAction) {
            return ((android.media.session.PlaybackState.CustomAction)customAction).getExtras();
        }

        public static int getIcon(Object customAction) {
            return ((android.media.session.PlaybackState.CustomAction)customAction).getIcon();
        }

        public static CharSequence getName(Object customAction) {
            return ((android.media.session.PlaybackState.CustomAction)customAction).getName();
        }

        /**
         * Action, name and icon go to the builder constructor; extras are set afterwards through a
         * setter.
         */
        public static Object createCustomAction(String action, CharSequence name, int icon, Bundle extras) {
            android.media.session.PlaybackState.CustomAction.Builder customActionBuilder = new android.media.session.PlaybackState.CustomAction.Builder(action, name, icon);
            customActionBuilder.setExtras(extras);
            return customActionBuilder.build();
        }
    }
}
