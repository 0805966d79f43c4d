package unnamed;

import com.callania.metronomewifi.manipulations.Positioner;
import com.callania.metronomewifi.manipulations.PositioningToucher;
import com.callania.metronomewifi.manipulations.Touchable;
import com.callania.metronomewifi.metronome.MetronomeDashboard;
import com.callania.metronomewifi.metronome.MetronomeSkin;
import com.evnoza.arnold.framework.Display;
import com.evnoza.arnold.framework.Touchscreen;

/**
 * Touch handling of the metronome screen. Each event goes to the dashboard buttons, then to the
 * bob, pendulum and catcher, then to the accenter, and last to the positioning of the model; the
 * first handler that takes it ends the chain, as in CompositeToucher.
 */
public class MetronomeTouchHandler implements Touchable
{
    /**
     * The accenter of the skin operated by touch.
     */
    public static class AccenterTouchController extends TouchController
    {
        public final MetronomeSkin skin;

        public AccenterTouchController(MetronomeSkin skin)
        {
            this.skin = skin;
        }

        @Override
        public boolean hasTouchTarget(float pointerX, float pointerY,
                float displayWidth, float displayHeight)
        {
            return skin.touchAccenter(pointerX, pointerY, displayWidth, displayHeight);
        }

        @Override
        public boolean onTouchDown(float pointerX, float pointerY,
                float displayWidth, float displayHeight)
        {
            skin.hookAccenter();
            return true;
        }

        @Override
        public void onTouchDrag(float previousPointerX, float previousPointerY,
                float currentPointerX, float currentPointerY,
                float displayWidth, float displayHeight)
        {
            skin.dragAccenter(previousPointerX, previousPointerY,
                    currentPointerX, currentPointerY, displayWidth, displayHeight);
        }

        /**
         * Release snaps the accenter to the nearest accent.
         */
        @Override
        public void onTouchUp()
        {
            skin.unhookAccenter();
        }
    }

    public final DashboardTouchHandler dashboardToucher;
    public final SkinTouchController skinToucher;
    public final AccenterTouchController accenterToucher;
    public final PositioningToucher positioningToucher;

    public MetronomeTouchHandler(MetronomeDashboard dashboard, MetronomeSkin skin,
            Positioner positioner)
    {
        dashboardToucher = new DashboardTouchHandler(dashboard);
        skinToucher = new SkinTouchController(skin);
        accenterToucher = new AccenterTouchController(skin);
        positioningToucher = new PositioningToucher(positioner);
    }

    @Override
    public boolean charged()
    {
        return dashboardToucher.charged() || skinToucher.charged()
                || accenterToucher.charged() || positioningToucher.charged();
    }

    @Override
    public void reset()
    {
        dashboardToucher.reset();
        skinToucher.reset();
        accenterToucher.reset();
        positioningToucher.reset();
    }

    @Override
    public boolean touch(Touchscreen.TouchEvent event, float displayWidth, float displayHeight,
            Display display)
    {
        // Drags and releases of a pointer reach only the handler that stored it at the press; the
        // others return false for it.
        if (dashboardToucher.touch(event, displayWidth, displayHeight, display))
        {
            return true;
        }
        if (skinToucher.touch(event, displayWidth, displayHeight, display))
        {
            return true;
        }
        if (accenterToucher.touch(event, displayWidth, displayHeight, display))
        {
            return true;
        }
        return positioningToucher.touch(event, displayWidth, displayHeight, display);
    }
}
