/*
 * Turns each MotionEvent into one saved touch event for pointer 0. The action picks DOWN, DRAGGED
 * or UP and sets the touched flag, then the shared tail scales the position, stores it as pointer
 * 0's last position and queues a copy through save().
 */
package com.evnoza.arnold.framework.impl;

import android.view.MotionEvent;
import android.view.View;

import com.evnoza.arnold.framework.Touchscreen;

//this class handles events from touch screen which does not support multi touch
public class SingleTouchHandler extends TouchHandler {
	public SingleTouchHandler(View view, float scaleX, float scaleY) {
		super(view, scaleX, scaleY);
	}
	
	@Override
	public void handle(MotionEvent event, SavingTouchEvent touchEvent) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchEvent.type = Touchscreen.TouchEvent.Type.DOWN;
			touched_[0] = true;
			break;
		case MotionEvent.ACTION_MOVE:
			touchEvent.type = Touchscreen.TouchEvent.Type.DRAGGED;
			touched_[0] = true;
			break;
		case MotionEvent.ACTION_UP: // same behavior as for CANCEL
		case MotionEvent.ACTION_CANCEL:
			touchEvent.type = Touchscreen.TouchEvent.Type.UP;
			touched_[0] = false;
			break;
		}
		
		// Only slot 0 of the pointer arrays is used, whatever pointer the event came from.
		touchEvent.pointerId = 0;
		touchEvent.x = touchX_[0] = event.getX() * scaleX_;
		touchEvent.y = touchY_[0] = event.getY() * scaleY_;
		touchEvent.save();	
	}
}
