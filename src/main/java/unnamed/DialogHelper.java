/*
 * Builds and shows a cancelable yes/no confirmation dialog from a shared layout. The Yes button
 * leads to the confirm callback, while No and any other cancel lead to the cancel callback through
 * one cancel listener.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.callania.metronomewifi.R;
import com.callania.metronomewifi.utils.DialogUtils;

public class DialogHelper {
    /**
     * Runs after the dialog has been dismissed by the Yes button.
     */
    public interface ConfirmCallback {
        void onConfirm();
    }

    /**
     * Runs on any cancel of the dialog: the No button, or the back key since the dialog is
     * cancelable.
     */
    public interface CancelCallback {
        void onCancel();
    }

    /**
     * Yes/No dialog; the neutral button and the apply-to-all container are hidden. Both callbacks
     * are dereferenced without a null check, so they must be non-null.
     *
     * @return the dialog shown.
     */
    public static Dialog showConfirmationDialog(Activity activity,
                                              int messageResId,
                                              int titleResId,
                                              ConfirmCallback confirmCallback,
                                              CancelCallback cancelCallback) {
        // The layout must provide every view looked up below; a missing id makes findViewById
        // return null, and the following call on it throws.
        Dialog dialog = DialogUtils.createDialog(activity, R.layout.dialog_confirmation);
        TextView textMessage = (TextView) dialog.findViewById(R.id.dialog_text_view_message);
        Button buttonPositive = (Button) dialog.findViewById(R.id.dialog_button_positive);
        Button buttonNegative = (Button) dialog.findViewById(R.id.dialog_button_negative);
        Button buttonNeutral = (Button) dialog.findViewById(R.id.dialog_button_neutral);
        View container = dialog.findViewById(R.id.dialog_container_apply_to_all);
        textMessage.setText(messageResId);
        buttonPositive.setVisibility(View.VISIBLE);
        buttonPositive.setText(R.string.dialog_button_title_yes);
        buttonNegative.setVisibility(View.VISIBLE);
        buttonNegative.setText(R.string.dialog_button_title_no);
        buttonNeutral.setVisibility(View.GONE);
        container.setVisibility(View.GONE);
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss rather than cancel, so Yes does not also fire the cancel listener; the
                // dialog is gone before the callback runs.
                dialog.dismiss();
                confirmCallback.onConfirm();
            }
        });
        buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling here routes No through the same cancel listener as the back key, so
                // the cancel callback runs once for either.
                dialog.cancel();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelCallback.onCancel();
            }
        });
        // Title, cancelability and show come after all listeners are attached.
        dialog.setTitle(titleResId);
        dialog.setCancelable(true);
        dialog.show();
        return dialog;
    }
}
