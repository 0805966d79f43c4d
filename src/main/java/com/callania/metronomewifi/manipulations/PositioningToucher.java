/*
 * Forwards every drag of every tracked touch to a Positioner, passing the base class's live table
 * of pointers so pinch and centre shifts can be measured. Downs are always accepted, and ups need
 * no action.
 */
package com.callania.metronomewifi.manipulations;

import com.evnoza.arnold.framework.Display;

public class PositioningToucher extends Toucher
{

    public PositioningToucher(Positioner positioner)
    {
        this.positioner = positioner;
        this.positionChangeListener = null;
    }



    public void setOnPositionChangeListener(OnPositionChangeListener listener)
    {
        this.positionChangeListener = listener;
    }



    @Override
    public boolean downingActions(int pointerId, float touchX, float touchY, float displayX, float displayY, Display display)
    {
        // Returning true makes Toucher track every pointer.
        return true;
    }



    @Override
    public void draggingActions(int pointerId, float fromX, float fromY, float toX, float toY, float displayX, float displayY, Display display)
    {
        OnPositionChangeListener listener = positionChangeListener;
        if (listener != null)
        {
            // The listener is notified before the positioner updates, so it runs while the old
            // values are still in place.
            listener.onPositionChange();
        }
        positioner.drag(pointerId, fromX, fromY, toX, toY, displayX, displayY,
                        getTouchesCoordinates());
    }



    @Override
    public void uppingActions(int pointerId, float touchX, float touchY, float displayX, float displayY, Display display)
    {

    }



    public interface OnPositionChangeListener
    {
       void onPositionChange();
    }



    public final Positioner positioner;

    public OnPositionChangeListener positionChangeListener;

}
