/*
 * Collects touch input from a View and hands it to a game loop in per-frame batches. A subclass's
 * handle() fills the shared savingEvent and calls save(), which copies it into a pooled event in
 * pendingEvents. getTouchEvents() then returns the previous batch to the pool and moves the
 * pending events into frameEvents. Handlers also keep each pointer's touched flag and last scaled
 * position, read through isTouched, getTouchX and getTouchY, and all of these lock on the handler
 * itself.
 */
package com.evnoza.arnold.framework.impl;

import android.view.MotionEvent;
import android.view.View;

import com.evnoza.arnold.framework.Touchscreen;
import com.evnoza.arnold.framework.utils.Pool;

import java.util.ArrayList;
import java.util.List;

public abstract class TouchHandler implements View.OnTouchListener {
	
	public final Pool<Touchscreen.TouchEvent> freeEventPool;
	public final List<Touchscreen.TouchEvent> frameEvents;
	public final List<Touchscreen.TouchEvent> pendingEvents = new ArrayList<Touchscreen.TouchEvent>();
	public final SavingTouchEvent savingEvent;
	public float scaleX_;
	public float scaleY_;
	public boolean[] touched_;
	public float[] touchX_;
	public float[] touchY_;
	
	/**
	 * Scratch event that handlers fill field by field. save() snapshots it, so this one instance
	 * can be reused for every incoming event.
	 */
	public class SavingTouchEvent extends Touchscreen.TouchEvent {
		public final Pool<Touchscreen.TouchEvent> pool;
		public final List<Touchscreen.TouchEvent> outputEvents;
		public SavingTouchEvent(Pool<Touchscreen.TouchEvent> pool, List<Touchscreen.TouchEvent> outputEvents) {
			this.pool = pool;
			this.outputEvents = outputEvents;
		}
		public void save() {
			Touchscreen.TouchEvent event = pool.newObject();			
			event.copy(this);			
			this.outputEvents.add(event);
		}
	}
	
	/**
	 * Registers itself as the view's touch listener only as the last step, after the pool, the
	 * lists and the pointer arrays exist.
	 */
	public TouchHandler(View view, float scaleX, float scaleY) {
		Pool.PoolObjectFactory<Touchscreen.TouchEvent> factory = new Pool.PoolObjectFactory<Touchscreen.TouchEvent>() {
			@Override
			public Touchscreen.TouchEvent createObject() {
				return new Touchscreen.TouchEvent();
			}						
		};
		freeEventPool = new Pool<Touchscreen.TouchEvent>(factory, 1024);
		frameEvents = new ArrayList<Touchscreen.TouchEvent>();
		savingEvent = new SavingTouchEvent(freeEventPool, pendingEvents);
		scaleX_ = scaleX;
		scaleY_ = scaleY;
		touched_ = new boolean[TOUCH_POINTERS_COUNT];
		touchX_ = new float[TOUCH_POINTERS_COUNT];
		touchY_ = new float[TOUCH_POINTERS_COUNT];
		for (int i = 0; i < TOUCH_POINTERS_COUNT; i++) {
			touched_[i] = false;
			touchX_[i] = 0.0f;
			touchY_[i] = 0.0f;
		}
		view.setOnTouchListener(this);
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		synchronized(this) {
			handle(event, savingEvent);
			return true;
		}
	}
	
	public abstract void handle(MotionEvent event, SavingTouchEvent touchEventTo);
	
	/**
	 * The returned list is frameEvents itself. Its events go back to the pool on the next call, so
	 * callers must finish with them before calling again.
	 */
	public List<Touchscreen.TouchEvent> getTouchEvents() {
		synchronized(this) {
			int len = frameEvents.size();
			for (int i = 0; i < len; i++)
				freeEventPool.free(frameEvents.get(i));
			frameEvents.clear();
			frameEvents.addAll(pendingEvents);
			pendingEvents.clear();
			return frameEvents;
		}
	}
		
	public boolean isTouched(int pointerId) {
		synchronized(this) {
			if (pointerId >= 0 && pointerId < touched_.length) 
				return touched_[pointerId];
			else
				return false;
		}
	}
	
	public float getTouchX(int pointerId) {
		synchronized(this) {
            // Ids outside 0..63 give -1 instead of throwing.
            if (pointerId < 0 || pointerId >= touchX_.length) 
            	return INCORRECT_TOUCH_POSITION;
			return touchX_[pointerId];
		}
	}
	
	public float getTouchY(int pointerId) {
		synchronized(this) {
			if (pointerId < 0 || pointerId >= touchY_.length)
				return INCORRECT_TOUCH_POSITION;
			return touchY_[pointerId];			
		}
	}
	
	private static final int TOUCH_POINTERS_COUNT = 64;
	private static final float INCORRECT_TOUCH_POSITION = -1.0f;
}
