/*
 * Exposes touch input by forwarding each query to one touch handler, picked by the device's API
 * level when the object is built. The view and the scale factors go to that handler, which
 * captures the events and scales the coordinates.
 */
package com.evnoza.arnold.framework.impl;

import android.os.Build;
import android.view.View;

import com.evnoza.arnold.framework.Touchscreen;

import java.util.List;

public class AndroidTouchscreen implements Touchscreen
{
	/////////////////////////////////////////////////////////////////
	//
	public TouchHandler touchHandler;

	/////////////////////////////////////////////////////////////////
	//
	@SuppressWarnings("deprecation")
	public AndroidTouchscreen(View view, float scaleX, float scaleY)
	{
		// The multi-touch handler reads masked actions and action indices, which MotionEvent has
		// from API level 8, so older devices get the single-touch handler.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
		{
			touchHandler = new SingleTouchHandler(view, scaleX, scaleY);
		}
		else
		{
			touchHandler = new MultiTouchHandler(view, scaleX, scaleY);
		}
	}

	/**
	 * Each query passes straight through to the handler chosen in the constructor.
	 */
	@Override
	public float getTouchX(int pointer)
	{
		return (touchHandler.getTouchX(pointer));
	}

	@Override
	public float getTouchY(int pointer)
	{
		return (touchHandler.getTouchY(pointer));
	}

	@Override
	public List<TouchEvent> getTouchEvents()
	{
		return (touchHandler.getTouchEvents());
	}

	@Override
	public boolean isTouched(int pointer)
	{
		return (touchHandler.isTouched(pointer));
	}
}
