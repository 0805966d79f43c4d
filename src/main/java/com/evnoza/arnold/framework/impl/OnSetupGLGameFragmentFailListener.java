package com.evnoza.arnold.framework.impl;

/**
 * Listener which is notified when setting up
 * a GLGameFragment fails.
 */
public interface OnSetupGLGameFragmentFailListener {
	/**
	 * Takes no arguments, so the listener receives no failure details.
	 */
	public void onSetupGLGameFragmentFail();
}
