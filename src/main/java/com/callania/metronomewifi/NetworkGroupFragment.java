/*
 * Shown on the device that hosts a group, this fragment displays the group name, lets the user
 * delete the group and opens Wi-Fi settings. onCreateView binds the three views, fills them from
 * the App's WiFiDirect and GroupManager, subscribes this fragment to Wi-Fi Direct state changes
 * and group drops, and wires the buttons; onDestroy unsubscribes. Deletion runs from a
 * confirmation dialog through a non-cancelable progress dialog to GroupManager.deleteGroup, whose
 * callback either invalidates the page or shows a toast. A dropped group raises a single blocking
 * dialog whose OK button clears the hosted group.
 */
package com.callania.metronomewifi;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.callania.metronomewifi.network.wifi.WiFiDirect;
import com.callania.metronomewifi.utils.BackgroundResolver;
import com.callania.metronomewifi.utils.DialogUtils;

import unnamed.DialogHelper;
import unnamed.GroupManager;
import unnamed.WiFiSettingsHelper;

/**
 * The fragment of the Network tab shown on the device that hosts a group.
 *
 * @see NetworkFragment
 * @see NetworkChildFragment
 */
public class NetworkGroupFragment extends NetworkChildFragment
        implements WiFiDirect.OnWiFiDirectStateChangeListener, GroupManager.GroupDropListener {

    /**
     * TextView to display group name.
     */
    public TextView groupNameView;

    /**
     * Button to delete group.
     */
    public Button deleteGroupButton;

    /**
     * ImageButton to launch Wi-Fi settings.
     */
    public ImageButton wifiSettingsButton;

    /**
     * Dialog indicating that group deletion is in progress.
     */
    public Dialog progressDialog;

    /**
     * Dialog indicating unexpected group disconnect.
     */
    public Dialog groupDroppedDialog;

    /**
     * Current state of deleting executing.
     */
    public boolean deleting;

    /**
     * Left empty; the per-instance flags are reset in onCreate instead.
     */
    public NetworkGroupFragment() {
    }

    /**
     * Refresh the state of all views depending on the state of Wi-Fi Direct.
     */
    public final void updateWiFiState() {
        // Called from Wi-Fi Direct callbacks too, which may arrive while the fragment is detached,
        // so it stops early without an activity.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        App app = App.getInstance(activity);
        WiFiDirect wiFiDirect = app.getWiFiDirect();
        boolean wiFiDirectEnabled = wiFiDirect.isEnabled();
        // Deletion is only offered while Wi-Fi Direct is enabled; otherwise the button is greyed
        // out.
        deleteGroupButton.setEnabled(wiFiDirectEnabled);
        WiFiSettingsHelper.setupSettingsButton(activity, wifiSettingsButton);

        GroupManager networkManager = app.getNetworkManager();
        // A stopping client counts as a dropped group, so a drop that happened while the view was
        // gone still shows the dialog when the view is rebuilt.
        boolean groupDropped = networkManager.isClientStopping();
        if (groupDropped) {
            showGroupDroppedDialog(activity);
        }
    }

    /**
     * Register listeners for Wi-Fi Direct state changes.
     */
    public final void registerListeners() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        App app = App.getInstance(activity);
        {
            WiFiDirect wiFiDirect = app.getWiFiDirect();
            // Paired with removeOnWiFiDirectStateChangeListener in unregisterListeners, which runs
            // from onDestroy.
            wiFiDirect.addOnWiFiDirectStateChangeListener(this);
        }
        {
            GroupManager networkManager = app.getNetworkManager();
            networkManager.setGroupDropListener(this);
        }
    }

    /**
     * Set the on-click listeners for the buttons.
     */
    public final void setClickListeners() {
        // Each handler re-reads the activity at click time, because the fragment may have been
        // detached since the listener was set.
        deleteGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    confirmDeleteGroup(activity);
                }
            }
        });

        wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    WiFiSettingsHelper.openSettings(activity);
                }
            }
        });
    }

    /**
     * Unregister listeners for Wi-Fi Direct state changes.
     */
    public final void unregisterListeners() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        App app = App.getInstance(activity);
        {
            WiFiDirect wiFiDirect = app.getWiFiDirect();
            wiFiDirect.removeOnWiFiDirectStateChangeListener(this);
        }
        {
            GroupManager networkManager = app.getNetworkManager();
            // This instance is passed so the manager knows which group-drop listener to clear.
            networkManager.clearGroupDropListener(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call super class.
        super.onCreate(savedInstanceState);
        // Starts each created fragment with no drop dialog and no deletion prompt open.
        groupDroppedDialog = null;
        deleting = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(
                BackgroundResolver.getResource(getActivity(), R.layout.fragment_network_group,
                R.layout.fragment_network_group_bb), container, false);
        // Views must be bound first: updateGroupName, updateWiFiState and setClickListeners all
        // dereference them and would throw on null fields.
        bindViews(v);
        updateGroupName();
        updateWiFiState();
        // Registered after the views are set, so an early state-change callback already finds
        // them.
        registerListeners();
        setClickListeners();
        return v;
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy, while getActivity can still return the activity; without
        // it, unregisterListeners returns early and nothing is removed.
        unregisterListeners();

        // Call super class.
        super.onDestroy();
    }

    @Override
    public void onGroupDropped() {
        Activity activity = getActivity();
        if (activity != null) {
            showGroupDroppedDialog(activity);
        }
    }

    @Override
    public void onWiFiDirectStateChange(WiFiDirect wiFiDirect) {
        // Refreshes the button and dialog state first, then invalidates the page.
        updateWiFiState();
        invalidatePage();
    }

    /**
     * Set the group name of the device to group name text view.
     */
    public final void updateGroupName() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        App app = App.getInstance(activity);
        GroupManager networkManager = app.getNetworkManager();
        String groupName = networkManager.getLocalServiceName();
        // With no local service name, the text view keeps whatever text the layout gives it.
        if (groupName != null) {
            groupNameView.setText(groupName);
        }
    }

    /**
     * Binds views of the fragment.
     *
     * @param view View to contain views to bind.
     */
    public final void bindViews(View view) {
        groupNameView = (TextView) view.findViewById(R.id.text_view_group_name);
        deleteGroupButton = (Button) view.findViewById(R.id.button_delete_group);
        wifiSettingsButton = (ImageButton) view.findViewById(R.id.image_button_wifi_settings);
    }

    /**
     * Creates and shows group dropped dialog if there's no such.
     *
     * @param activity Activity to take resources from.
     */
    public final void showGroupDroppedDialog(final Activity activity) {
        // The null check keeps at most one drop dialog, even if both updateWiFiState and
        // onGroupDropped report the drop.
        if (groupDroppedDialog == null) {
            groupDroppedDialog = DialogUtils.createDialog(activity, R.layout.dialog_info);
            TextView message = (TextView) groupDroppedDialog
                    .findViewById(R.id.dialog_text_view_message);
            Button buttonOk = (Button) groupDroppedDialog
                    .findViewById(R.id.dialog_button_ok);

            message.setText(R.string.dialog_message_group_dropped);

            buttonOk.setVisibility(View.VISIBLE);
            buttonOk.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uses the activity captured when the dialog was created, not
                            // getActivity, since the click can come later.
                            App app = App.getInstance(activity);
                            GroupManager networkManager = app.getNetworkManager();
                            networkManager.clearHostedGroup();

                            groupDroppedDialog.dismiss();
                            // Cleared so that a later drop creates a new dialog instead of being
                            // ignored.
                            groupDroppedDialog = null;
                            invalidatePage();
                        }
                    });

            groupDroppedDialog.setTitle(R.string.app_name);
            // Not cancelable, so the dialog closes only through OK, which always clears the hosted
            // group first.
            groupDroppedDialog.setCancelable(false);
            groupDroppedDialog.show();
        }
    }

    /**
     * Deletes current group.
     *
     * @param activity Activity to take resources from.
     */
    public final void deleteGroup(final Activity activity) {
        App app = App.getInstance(activity);
        GroupManager networkManager = app.getNetworkManager();

        // Shown before the request starts, so the callback always has a dialog to dismiss, however
        // quickly it runs.
        showProgressDialog(activity);
        networkManager.deleteGroup(new GroupManager.OperationCallback() {
            @Override
            public void onResult(boolean success, boolean cancelled) {
                dismissProgressDialog();

                // Success invalidates the page; failure shows a toast; a cancelled operation ends
                // silently with only the dialog dismissed.
                if (success) {
                    invalidatePage();
                } else if (!cancelled) {
                    Toast.makeText(activity, R.string.error_message_failed_to_delete_group,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Prompts user to confirm group deletion and deletes it.
     *
     * @param activity Activity to take resources from.
     */
    public final void confirmDeleteGroup(final Activity activity) {
        // Blocks a second confirmation dialog on repeated taps. The flag is reset on confirm or
        // cancel; after confirming, the blocking progress dialog covers the time until the result.
        if (deleting) {
            return;
        }
        deleting = true;

        DialogHelper.showConfirmationDialog(activity,
                R.string.dialog_message_confirm_group_deletion,
                R.string.dialog_title_confirm_group_deletion,
                new DialogHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        deleteGroup(activity);
                        deleting = false;
                    }
                },
                new DialogHelper.CancelCallback() {
                    @Override
                    public void onCancel() {
                        deleting = false;
                    }
                });
    }

    /**
     * Shows progress dialog. Prevents the user to interact with application.
     *
     * @param activity Activity to take resources from.
     */
    public final void showProgressDialog(Activity activity) {
        progressDialog = DialogUtils.createDialog(activity, R.layout.dialog_progress);
        TextView message = (TextView) progressDialog
                .findViewById(R.id.dialog_text_view_message);
        Button buttonCancel = (Button) progressDialog.findViewById(R.id.dialog_button_cancel);

        message.setText(R.string.dialog_message_deleting_group);

        // The cancel button is hidden, so a deletion in progress cannot be aborted from this
        // dialog.
        buttonCancel.setVisibility(View.GONE);

        progressDialog.setTitle(R.string.app_name);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Hides progress dialog.
     */
    public final void dismissProgressDialog() {
        // Works on a local copy and nulls the field afterwards, so a repeated call does nothing.
        Dialog dialog = progressDialog;
        if (dialog != null) {
            dialog.dismiss();
            progressDialog = null;
        }
    }

}
