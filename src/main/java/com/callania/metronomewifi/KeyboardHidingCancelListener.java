package com.callania.metronomewifi;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

/**
 * Cкрывает клавиатуру в момент отмены диалогового окна.<br>
 */
public class KeyboardHidingCancelListener implements DialogInterface.OnCancelListener
{
    /**
     * Фрагмент, в котором происходит событие.
     */
    private final NetworkTitleFragment fragment;

    /**
     * Управляет показом клавиатуры.
     */
    final InputMethodManager manager;

    /**
     * Активити, которому принадлежит окно.
     */
    final Activity activity;

    /**
     * Конструктор.
     * @param fragment фрагмент, в котором возникает событие.
     * @param manager управляет показом клавиатуры.
     * @param activity активити, которому принадлежит диалоговое окно.
     */
    public KeyboardHidingCancelListener(NetworkTitleFragment fragment, InputMethodManager manager, Activity activity)
    {
        this.fragment = fragment;
        this.manager = manager;
        this.activity = activity;
    }

    /**
     * Если это возможно, то сообщает обработчику о том, что нужно скрыть клавиатуру.
     * @param dialog диалоговое окно.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Hiding is delayed by 100 ms so it runs after the dialog has closed. Without a handler,
        // before the fragment's onCreate, nothing is done.
        if (fragment.getHandler() != null)
        {
            fragment.getHandler().postDelayed(new HideKeyboardTask(this), 100);
        }
    }
}
