package unnamed;

import com.callania.metronomewifi.manipulations.Toucher;
import com.evnoza.arnold.framework.Display;

/**
 * A toucher that follows one pointer at a time: a press is taken only when nothing is held and
 * something is there to grab; its drags and its release are passed on in surface coordinates.
 */
public abstract class TouchController extends Toucher
{
    @Override
    public boolean downingActions(int pointerId, float touchX, float touchY,
            float displayX, float displayY, Display display)
    {
        // A second finger goes on to the next handler.
        if (charged())
        {
            return false;
        }
        return hasTouchTarget(touchX, touchY, displayX, displayY)
                && onTouchDown(touchX, touchY, displayX, displayY);
    }

    @Override
    public void draggingActions(int pointerId, float fromX, float fromY, float toX, float toY,
            float displayX, float displayY, Display display)
    {
        onTouchDrag(fromX, fromY, toX, toY, displayX, displayY);
    }

    @Override
    public void uppingActions(int pointerId, float touchX, float touchY,
            float displayX, float displayY, Display display)
    {
        onTouchUp();
    }

    /**
     * @return {@code true} if something can be grabbed at the point.
     */
    public abstract boolean hasTouchTarget(float pointerX, float pointerY,
            float displayWidth, float displayHeight);

    /**
     * @return {@code true} if the press grabbed something.
     */
    public abstract boolean onTouchDown(float pointerX, float pointerY,
            float displayWidth, float displayHeight);

    public abstract void onTouchDrag(float previousPointerX, float previousPointerY,
            float currentPointerX, float currentPointerY,
            float displayWidth, float displayHeight);

    public abstract void onTouchUp();
}
