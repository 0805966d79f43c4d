/*
 * Maps touches on the metronome dashboard to its mode buttons. A press or a drag hit-tests the
 * pointer against each button in a fixed order. The first hit sets either the pendulum inclination
 * or the horizontal or vertical slide action on the shared dashboard. Lifting the pointer does
 * nothing, and each hit test fetches the dashboard marking again for the current display size.
 */
package unnamed;

import com.callania.metronomewifi.manipulations.Positioner;
import com.callania.metronomewifi.manipulations.Toucher;
import com.callania.metronomewifi.metronome.MetronomeDashboard;
import com.callania.metronomewifi.metronome.MetronomeDashboard.Marking;
import com.evnoza.arnold.framework.Display;

/**
 * The dashboard operating by touch.
 *
 */
public class DashboardTouchHandler extends Toucher {
    /**
     * The dashboard to interact with user touch.
     */
    public final MetronomeDashboard dashboard;

    /**
     * Constructor. The target metronome dashboard is specified.
     *
     * @param dashboard target metronome dashboard
     */
    public DashboardTouchHandler(MetronomeDashboard dashboard) {
        this.dashboard = dashboard;
    }

    /**
     * Returns true only when the press lands on one of the buttons.
     */
    @Override
    public boolean downingActions(int pointerIndex, float pointerX, float pointerY,
            float displayWidth, float displayHeight, Display display) {
        return handleTouch(pointerX, pointerY, displayWidth, displayHeight, display);
    }

    /**
     * Release changes nothing, because the mode was already chosen on press or drag.
     */
    @Override
    public void uppingActions(int pointerIndex, float pointerX, float pointerY,
            float displayWidth, float displayHeight, Display display) {
    }

    /**
     * Sliding onto a button selects it as well; the hit result is dropped because this method
     * returns nothing.
     */
    @Override
    public void draggingActions(int pointerIndex, float previousPointerX, float previousPointerY,
            float currentPointerX, float currentPointerY,
            float displayWidth, float displayHeight, Display display) {
        handleTouch(currentPointerX, currentPointerY, displayWidth, displayHeight, display);
    }

    /**
     * Buttons are checked in the order decline, incline, turn, horizontal move, vertical move, and
     * the first hit ends the search, so where squares overlap the earlier button wins. A hit
     * returns true even when the mode already matches, and the setter runs only on a real change.
     * Example: with the pendulum already inclined, a hit on INCLINE_PENDULUM calls no setter but
     * still returns true.
     */
    public final boolean handleTouch(float pointerX, float pointerY,
            float displayWidth, float displayHeight, Display display) {
        if (isTouchingButton(Marking.Button.DECLINE_PENDULUM,
                pointerX, pointerY, displayWidth, displayHeight, display)) {
            if (dashboard.isPendulumInclined()) {
                dashboard.setPendulumInclined(false);
            }
            return true;
        }

        if (isTouchingButton(Marking.Button.INCLINE_PENDULUM,
                pointerX, pointerY, displayWidth, displayHeight, display)) {
            if (!dashboard.isPendulumInclined()) {
                dashboard.setPendulumInclined(true);
            }
            return true;
        }

        // TURN and MOVE_HORIZONTAL both write the horizontal slide action, so selecting one
        // replaces the other.
        if (isTouchingButton(Marking.Button.TURN,
                pointerX, pointerY, displayWidth, displayHeight, display)) {
            Positioner.HorizontalSlideAction horizontalSlideAction =
                    dashboard.getHorizontalSlideAction();
            if (horizontalSlideAction != Positioner.HorizontalSlideAction.TURN) {
                dashboard.setHorizontalSlideAction(Positioner.HorizontalSlideAction.TURN);
            }
            return true;
        }

        if (isTouchingButton(Marking.Button.MOVE_HORIZONTAL,
                pointerX, pointerY, displayWidth, displayHeight, display)) {
            Positioner.HorizontalSlideAction horizontalSlideAction =
                    dashboard.getHorizontalSlideAction();
            if (horizontalSlideAction != Positioner.HorizontalSlideAction.MOVE) {
                dashboard.setHorizontalSlideAction(Positioner.HorizontalSlideAction.MOVE);
            }
            return true;
        }

        // INCLINE and MOVE_VERTICAL share the vertical slide action in the same way.
        if (isTouchingButton(Marking.Button.INCLINE,
                pointerX, pointerY, displayWidth, displayHeight, display)) {
            Positioner.VerticalSlideAction verticalSlideAction =
                    dashboard.getVerticalSlideAction();
            if (verticalSlideAction != Positioner.VerticalSlideAction.INCLINE) {
                dashboard.setVerticalSlideAction(Positioner.VerticalSlideAction.INCLINE);
            }
            return true;
        }

        if (isTouchingButton(Marking.Button.MOVE_VERTICAL,
                pointerX, pointerY, displayWidth, displayHeight, display)) {
            Positioner.VerticalSlideAction verticalSlideAction =
                    dashboard.getVerticalSlideAction();
            if (verticalSlideAction != Positioner.VerticalSlideAction.MOVE) {
                dashboard.setVerticalSlideAction(Positioner.VerticalSlideAction.MOVE);
            }
            return true;
        }

        // No button is under the pointer.
        return false;
    }

    /**
     * Square hit test: the pointer, in center-origin coordinates, must lie within half the mark
     * size of the button's center on both axes. Example: on a 1000x800 display, pointer (600, 300)
     * becomes (100, 100); with the mark at (90, 110) and size 40, both offsets of 10 are within
     * 20, so it hits.
     */
    public final boolean isTouchingButton(Marking.Button button,
            float pointerX, float pointerY,
            float displayWidth, float displayHeight, Display display) {
        // Pointer position relative to the display center, Y axis pointing up.
        final float x = pointerX - displayWidth / 2.0F;
        final float y = displayHeight / 2.0F - pointerY;
        // The marking is fetched on every test, so one handleTouch call can fetch it up to six
        // times.
        final Marking marking = dashboard.getMarking(display, displayWidth, displayHeight);
        final float markSize = marking.getMarkSize();
        final float markSizeSquareHalf = markSize / 2;
        final float markX = marking.getX(button);
        final float markY = marking.getY(button);
        // Only strict comparisons reject, so a pointer exactly on an edge counts as a hit.
        if (x < markX - markSizeSquareHalf) { return false; }
        if (x > markX + markSizeSquareHalf) { return false; }
        if (y < markY - markSizeSquareHalf) { return false; }
        if (y > markY + markSizeSquareHalf) { return false; }
        return true;
    }
}
