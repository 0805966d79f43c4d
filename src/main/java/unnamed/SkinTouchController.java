/*
 * Drives the metronome skin from a single touch stream. A press grabs the bob and pendulum, or
 * only the pendulum, or places a pendulum catcher. Dragging moves the catcher, lets it grab the
 * pendulum once it is near, and drags whatever is hooked. Releasing drops all hooks and the
 * catcher. Hook and catcher state live in the skin and carry over between calls.
 */
package unnamed;

import com.callania.metronomewifi.metronome.MetronomeSkin;

/**
 * The skin operating by touch.
 *
 */
public class SkinTouchController extends TouchController {
    /**
     * The skin to interact with user touch.
     */
    public final MetronomeSkin skin;

    /**
     * Constructor. The target skin is specified.
     *
     * @param skin touch controlling target
     */
    public SkinTouchController(MetronomeSkin skin) {
        this.skin = skin;
    }

    /**
     * Runs the same three tests as a press, without changing any state.
     */
    @Override
    public boolean hasTouchTarget(float pointerX, float pointerY,
            float displayWidth, float displayHeight) {
        return skin.touchBob(pointerX, pointerY, displayWidth, displayHeight)
                || skin.touchPendulum(pointerX, pointerY, displayWidth, displayHeight)
                || skin.canSetPendulumCatcher(pointerX, pointerY, displayWidth, displayHeight);
    }

    /**
     * The bob takes priority over the pendulum, and both over the catcher. A bob hit hooks both
     * the bob and the pendulum, and any existing catcher is removed before hooking.
     */
    @Override
    public boolean onTouchDown(float pointerX, float pointerY,
            float displayWidth, float displayHeight) {
        if (skin.touchBob(pointerX, pointerY, displayWidth, displayHeight)) {
            skin.removePendulumCatcher();
            skin.hookBob();
            skin.hookPendulum();
            return true;
        }
        if (skin.touchPendulum(pointerX, pointerY, displayWidth, displayHeight)) {
            skin.removePendulumCatcher();
            skin.hookPendulum();
            return true;
        }
        if (skin.canSetPendulumCatcher(pointerX, pointerY, displayWidth, displayHeight)) {
            skin.setPendulumCatcher(pointerX, pointerY);
            return true;
        }
        return false;
    }

    @Override
    public void onTouchDrag(float previousPointerX, float previousPointerY,
            float currentPointerX, float currentPointerY,
            float displayWidth, float displayHeight) {
        // The catcher follows the pointer only while the pointer stays in the settable area. Once
        // the catcher is near, a touched bob or pendulum is hooked as on a press, and the catcher
        // is removed.
        if (skin.isCatching()
                && skin.canSetPendulumCatcher(currentPointerX, currentPointerY,
                displayWidth, displayHeight)) {
            skin.setPendulumCatcher(currentPointerX, currentPointerY);
            if (skin.isCatcherNear()) {
                if (skin.touchBob(currentPointerX, currentPointerY, displayWidth, displayHeight)) {
                    skin.hookBob();
                    skin.hookPendulum();
                    skin.removePendulumCatcher();
                } else if (skin.touchPendulum(
                        currentPointerX, currentPointerY, displayWidth, displayHeight)) {
                    skin.hookPendulum();
                    skin.removePendulumCatcher();
                }
            }
        }
        // This runs after the catcher block, so a pendulum hooked there is dragged in the same
        // call. The bob is picked up mid-drag if the pointer passes over it.
        if (skin.isPendulumHooked()) {
            if (!skin.isBobHooked()
                    && skin.touchBob(
                            currentPointerX, currentPointerY, displayWidth, displayHeight)) {
                skin.hookBob();
            }
            skin.dragPendulum(previousPointerX, previousPointerY,
                    currentPointerX, currentPointerY, displayWidth, displayHeight);
        }
    }

    @Override
    public void onTouchUp() {
        // The bob is unhooked before the pendulum, and the catcher is removed even when nothing
        // was hooked.
        if (skin.isPendulumHooked()) {
            if (skin.isBobHooked()) {
                skin.unhookBob();
            }
            skin.unhookPendulum();
        }
        if (skin.isCatching()) {
            skin.removePendulumCatcher();
        }
    }
}
