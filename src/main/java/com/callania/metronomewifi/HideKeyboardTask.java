/*
 * Runs after a delay, posted by KeyboardHidingCancelListener, and hides the keyboard using the
 * input method manager and activity held by that listener.
 */
package com.callania.metronomewifi;

import com.callania.metronomewifi.utils.KeyboardUtils;

/**
 * Скрывает клавиатуру активити, которому принадлежит отменённое окно.
 */
public class HideKeyboardTask implements Runnable
{
    private final KeyboardHidingCancelListener listener;

    public HideKeyboardTask(KeyboardHidingCancelListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        KeyboardUtils.hideKeyboard(listener.manager, listener.activity);
    }
}
