/*
 * Shows network messages to the user on whichever Activity is currently attached: ordinary
 * messages as short toasts, and important messages as a non-cancelable info dialog with an OK
 * button. An important message stays stored until the user presses OK. It is shown again when a
 * new activity is attached through setActivity, or when invalidateDialogs finds the dialog and the
 * stored message out of step. skipActivity detaches the given activity only if it is the attached
 * one, closing its dialogs first; the stored message survives this.
 */
package com.callania.metronomewifi;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.callania.metronomewifi.network.wifi.Output;
import com.callania.metronomewifi.utils.DialogUtils;

/**
 * Класс для отображения info-диалогов и всплывающих сообщений.
 */
public class WiFiOutput implements Output
{
    /**
     * Null while no activity is attached; toasts are then dropped and important messages wait in
     * importantMessage.
     */
    private Activity activity;
    private Dialog dialog = null;
    private ImportantMessage importantMessage = null;
    private Dialog pendingDialog = null;

    public void setActivity(Activity activity)
    {
        this.activity = activity;
        // A message that arrived while no activity was attached is shown as soon as one is set.
        showPendingImportantMessage();
    }

    public void skipActivity(Activity activity)
    {
        // The identity check keeps a late call from an old activity from detaching a newer one.
        if (this.activity == activity) {
            dismissAll();
            this.activity = null;
        }
    }

    @Override
    public void showMessage(Message m)
    {
        if (null != activity) {
            String messageText = getMessageText(m);
            Toast.makeText(activity, messageText, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showImportantMessage(ImportantMessage m)
    {
        // Stored before the activity check so that the message survives until an activity
        // attaches.
        importantMessage = m;
        if (null != activity) {
            showImportantDialog(m);
        }
    }

    private void showImportantDialog(final ImportantMessage m)
    {
        // Only one important dialog exists at a time; if one is already showing, the new message
        // replaces the stored one but the visible dialog keeps its old text.
        if (null == dialog) {
            if (null != activity) {
                dialog = DialogUtils.createDialog(activity, R.layout.dialog_info);

                String dialogText = getImportantMessageText(m);
                TextView dialogTextView =
                        (TextView) dialog.findViewById(
                                R.id.dialog_text_view_message);
                Button dialogButton =
                        (Button) dialog.findViewById(R.id.dialog_button_ok);

                dialogTextView.setText(dialogText);

                dialogButton.setVisibility(View.VISIBLE);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clearing importantMessage here is what ends the message; without it the
                        // dialog would reappear on the next setActivity or invalidateDialogs.
                        dialog.dismiss();
                        dialog = null;
                        importantMessage = null;
                    }
                });

                dialog.setTitle(R.string.app_name);
                // Not cancelable, so the OK button is the only way the user can close it.
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    }

    private void showPendingImportantMessage()
    {
        if (null != importantMessage) {
            showImportantDialog(importantMessage);
        }
    }

    private String getMessageText(Message m)
    {
        String result;

        // Only CHANNEL_LOST maps to a string resource; any other value yields an empty string.
        switch (m) {
            case CHANNEL_LOST: {
                result = activity.getString(R.string.message_channel_lost);
                break;
            }
            default: {
                result = "";
            }
        }

        return result;
    }

    private String getImportantMessageText(ImportantMessage m)
    {
        String result;

        // Only CHANNEL_LOST_PERMANENTLY maps to a string resource; any other value yields an empty
        // string.
        switch (m) {
            case CHANNEL_LOST_PERMANENTLY: {
                result =
                        activity.getString(
                                R.string.message_channel_lost_permanently);
                break;
            }
            default: {
                result = "";
            }
        }

        return result;
    }

    @Override
    public void invalidateDialogs()
    {
        // Example: a message stored while no activity was attached has no dialog, so the check
        // fails, nothing is left to dismiss, and the dialog is then created for the current
        // activity.
        boolean dialogsInSync = isDialogInSync();

        if (!dialogsInSync) {
            dismissAll();
            showPendingImportantMessage();
        }
    }

    private boolean isDialogInSync()
    {
        boolean importantMessageExists = null != importantMessage;
        boolean importantDialogExists = null != dialog;

        // True when both a stored message and a dialog exist, or neither does.
        return (importantMessageExists == importantDialogExists);
    }

    private void dismissAll()
    {
        // Closes the dialogs without clearing importantMessage, so the message can be shown again
        // later.
        dismissDialog();
        dismissPendingDialog();
    }

    private void dismissDialog()
    {
        if (null != dialog) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void dismissPendingDialog()
    {
        if (null != pendingDialog) {
            pendingDialog.dismiss();
            pendingDialog = null;
        }
    }
}
