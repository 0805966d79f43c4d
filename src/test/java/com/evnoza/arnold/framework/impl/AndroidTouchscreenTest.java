/*
 * Drives a View with hand-built MotionEvents and checks what AndroidTouchscreen makes of them. A
 * two-finger gesture goes down, moves and half lifts. The events come out keyed by pointer id
 * rather than by pointer index, with x scaled by 2 and y by 0.5 as the constructor's factors give.
 * The touch state left afterwards is checked, and so is the emptying of the event list on a second
 * read.
 */
package com.evnoza.arnold.framework.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.evnoza.arnold.framework.Touchscreen.TouchEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidTouchscreenTest {

    /** An event of the given pointers, each {id, x, y}; the action's pointer index is given apart. */
    private static MotionEvent event(int action, int index, float[]... pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
        for (int i = 0; i < pointers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = (int) pointers[i][0];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[i][1];
            coords[i].y = pointers[i][2];
        }
        // The pointer index goes into the action's index bits, so a POINTER_DOWN with index 1
        // names the second array entry, here id 3. The zero times, states and flags leave only the
        // action, the pointers and their coordinates to matter.
        return MotionEvent.obtain(0, 0, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                pointers.length, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    private static String describe(List<TouchEvent> events) {
        List<String> result = new ArrayList<>();
        for (TouchEvent e : events) {
            result.add(e.type + " " + e.pointerId + " " + e.x + "," + e.y);
        }
        return result.toString();
    }

    @Test
    public void twoFingerGestureIsReportedByPointerIdAndScaled() {
        View view = new View(RuntimeEnvironment.getApplication());
        // Events reach the touchscreen only through this view.
        AndroidTouchscreen touchscreen = new AndroidTouchscreen(view, 2f, 0.5f);

        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0, new float[] {0, 10, 20}));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN, 1,
                new float[] {0, 10, 20}, new float[] {3, 30, 40}));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 0,
                new float[] {0, 12, 20}, new float[] {3, 32, 44}));
        // The first finger lifts; the second stays down.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP, 0,
                new float[] {0, 12, 20}, new float[] {3, 32, 44}));

        // Each raw coordinate is scaled as x*2 and y*0.5: pointer 3 at 32,44 becomes 64.0,22.0.
        // The move reports both pointers, and only pointer 0 gets an UP.
        assertEquals("[DOWN 0 20.0,10.0, DOWN 3 60.0,20.0, DRAGGED 0 24.0,10.0, DRAGGED 3 64.0,22.0,"
                + " UP 0 24.0,10.0]", describe(touchscreen.getTouchEvents()));
        assertFalse(touchscreen.isTouched(0));
        assertTrue(touchscreen.isTouched(3));
        assertEquals(64f, touchscreen.getTouchX(3), 0f);
        assertEquals(22f, touchscreen.getTouchY(3), 0f);
        // A frame takes each event once.
        assertTrue(touchscreen.getTouchEvents().isEmpty());
    }
}
