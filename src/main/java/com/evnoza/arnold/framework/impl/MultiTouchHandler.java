package com.evnoza.arnold.framework.impl;

import android.view.MotionEvent;
import android.view.View;

import com.evnoza.arnold.framework.Touchscreen;

//this class handles events from touch screen which supports multi touch.
public class MultiTouchHandler extends TouchHandler {
	/**
	 * Registers itself as the view's touch listener through the base constructor.
	 */
	public MultiTouchHandler(View view, float scaleX, float scaleY) {
		super(view, scaleX, scaleY);
	}

	// stores the scaled position of the given pointer both in the event and in the per-pointer arrays
	public final void fillTouchEvent(MotionEvent event, SavingTouchEvent touchEvent,
						   int pointerIndex, int pointerId) {
		touchEvent.x = touchX_[pointerId] = event.getX(pointerIndex) * scaleX_;
		touchEvent.y = touchY_[pointerId] = event.getY(pointerIndex) * scaleY_;
	}

	@Override
	public void handle(MotionEvent event, SavingTouchEvent touchEvent) {
		// The masked action drops the pointer-index bits, so POINTER_DOWN and POINTER_UP match
		// their cases.
		int action = event.getActionMasked();
		// The action index is the pointer that changed; its id stays stable for the whole gesture
		// and indexes the per-pointer arrays.
		int pointerIndex = event.getActionIndex();
		int pointerId = event.getPointerId(pointerIndex);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			touchEvent.type = Touchscreen.TouchEvent.Type.DOWN;
			touchEvent.pointerId = pointerId;
			fillTouchEvent(event, touchEvent, pointerIndex, pointerId);
			touchEvent.save();
			touched_[pointerId] = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// MOVE has no single changed pointer, so one DRAGGED event is saved for every pointer
			// still down.
			int pointerCount = event.getPointerCount();
			for (int i = 0; i < pointerCount; i++) {
				pointerIndex = i;
				pointerId = event.getPointerId(pointerIndex);
				touchEvent.type = Touchscreen.TouchEvent.Type.DRAGGED;
				touchEvent.pointerId = pointerId;
				fillTouchEvent(event, touchEvent, pointerIndex, pointerId);
				touchEvent.save();
				touched_[pointerId] = true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// Cancel ends the whole gesture, so every other pointer still down is lifted as well.
			for (int i = 0; i < event.getPointerCount(); i++) {
				if (i == pointerIndex) {
					continue;
				}
				int otherId = event.getPointerId(i);
				touchEvent.type = Touchscreen.TouchEvent.Type.UP;
				touchEvent.pointerId = otherId;
				fillTouchEvent(event, touchEvent, i, otherId);
				touchEvent.save();
				touched_[otherId] = false;
			}
			// falls through to lift the action-index pointer
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_OUTSIDE:
			// Cancel and outside are treated like a lift, so touched_ is cleared for that pointer.
			touchEvent.type = Touchscreen.TouchEvent.Type.UP;
			touchEvent.pointerId = pointerId;
			fillTouchEvent(event, touchEvent, pointerIndex, pointerId);
			touchEvent.save();
			touched_[pointerId] = false;
			break;
		}
	}
}
