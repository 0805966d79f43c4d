/*
 * Tracks held touch pointers in a SparseArray of pooled XY points keyed by pointer id and routes
 * touch events to three abstract hooks. A DOWN is stored only when downingActions returns true.
 * DRAGGED and UP are handled only for pointers already stored; otherwise touch returns false.
 * Stored points are taken from and returned to the pool, so reset frees them before clearing.
 */
package com.callania.metronomewifi.manipulations;

import android.util.SparseArray;

import com.evnoza.arnold.framework.Display;
import com.evnoza.arnold.framework.Touchscreen;
import com.evnoza.arnold.framework.XY;
import com.evnoza.arnold.framework.utils.Pool;

public abstract class Toucher implements Touchable
{

    /**
     * @param touchEvent TouchEvent
     * @param displayWidth float
     * @param displayHeight float
     * @param display Display
     * @return boolean
     * @see Touchable#touch(com.evnoza.arnold.framework.Touchscreen.TouchEvent touchEvent, float displayWidth, float displayHeight, com.evnoza.arnold.framework.Display display)
     */
    @Override
    public boolean touch(Touchscreen.TouchEvent touchEvent,
                         float displayWidth, float displayHeight,
                         Display display)
    {
        switch (touchEvent.type)
        {
            case DOWN:
            {
                boolean stopProcessing =
                        downingActions(touchEvent.pointerId,
                                       touchEvent.x, touchEvent.y,
                                       displayWidth, displayHeight,
                                       display);
                // true means the pointer is tracked and the event consumed; false leaves nothing
                // stored.
                if (stopProcessing)
                {
                    // Takes a point from the pool instead of allocating on every touch.
                    XY addedCoordinates = pool.newObject();
                    addedCoordinates.x = touchEvent.x;
                    addedCoordinates.y = touchEvent.y;
                    touches.put(touchEvent.pointerId, addedCoordinates);
                    return true;
                }
                return false;
            }



            case DRAGGED:
            {
                XY dragCoordinates = touches.get(touchEvent.pointerId);
                if (dragCoordinates != null)
                {
                    float fromX = dragCoordinates.x;
                    float fromY = dragCoordinates.y;
                    // The stored point is updated before the hook runs, so getTouchesCoordinates
                    // already shows the new position while fromX/fromY carry the old one;
                    // Positioner relies on this when it skips the dragged pointer.
                    dragCoordinates.x = touchEvent.x;
                    dragCoordinates.y = touchEvent.y;
                    draggingActions(touchEvent.pointerId, fromX, fromY,
                                    dragCoordinates.x, dragCoordinates.y,
                                    displayWidth, displayHeight,
                                    display);
                    return true;
                }
                else
                {
                    return false;
                }
            }



            case UP:
            {
                XY removedCoordinates = touches.get(touchEvent.pointerId);
                if (removedCoordinates != null)
                {
                    // The entry is removed and its point freed before uppingActions, so the hook
                    // gets the event's coordinates and no longer sees this pointer in
                    // getTouchesCoordinates.
                    touches.remove(touchEvent.pointerId);
                    pool.free(removedCoordinates);
                    uppingActions(touchEvent.pointerId,
                                  touchEvent.x, touchEvent.y,
                                  displayWidth, displayHeight,
                                  display);
                    return true;
                }
                else
                {
                    return false;
                }
            }



            // Other event types are not consumed.
            default:
            {
                return false;
            }

        }
    }



    /**
     * В активном состоянии.
     *
     * @return true, если не пустые
     */
    @Override
    public boolean charged()
    {
        return (touches.size() > 0);
    }



    /**
     * Полный сброс.
     */
    @Override
    public void reset()
    {
        if (touches.size() == 0)
        {
            return;
        }
        // Each stored point goes back to the pool before the array is emptied, keeping pool and
        // table in step.
        for (int index = 0; index < touches.size(); ++index)
        {
            int key = touches.keyAt(index);
            XY point = touches.get(key);
            if (point != null)
            {
                pool.free(point);
            }
        }
        touches.clear();
    }



    public SparseArray<XY> getTouchesCoordinates()
    {
        // Returns the live array, not a copy; callers see later updates and should not hold
        // entries past an UP, since freed points are reused.
        return touches;
    }



    /**
     * Decides whether a new pointer is tracked.
     */
    public abstract boolean downingActions(int pointerId,
                                           float touchX, float touchY,
                                           float displayX, float displayY,
                                           Display display);

    public abstract void draggingActions(int pointerId,
                                         float fromX, float fromY,
                                         float toX, float toY,
                                         float displayX, float displayY,
                                         Display display);

    public abstract void uppingActions(int pointerId,
                                       float touchX, float touchY,
                                       float displayX, float displayY,
                                       Display display);



    /**
     * Начальная ёмкость хранилища касаний и размер пула координат.
     */
    private static final int MAX_POINTER_ID = 20;

    /**
     * Pointer id to current point; only tracked pointers appear.
     */
    public SparseArray<XY> touches = new SparseArray<>(MAX_POINTER_ID);

    public Pool<XY> pool;



    {
        // The instance initializer runs before any subclass constructor body, so the pool exists
        // before subclass setup.
        final Pool.PoolObjectFactory<XY> factory = new Pool.PoolObjectFactory<XY>()
        {
            @Override
            public XY createObject()
            {
                return new XY();
            }
        };
        pool = new Pool<>(factory, MAX_POINTER_ID);
    }

}
