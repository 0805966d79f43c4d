/*
 * Screen fragment with four buttons: create a group, join a group, open network settings and open
 * Wi-Fi settings. onCreate makes the Handler that later tasks post through. onCreateView inflates
 * the layout, binds the buttons and syncs their enabled state with Wi-Fi Direct. It then registers
 * for state changes, removed again in onDestroy, and wires the clicks. Creating or finding a group
 * shows a progress dialog and calls GroupManager with a callback. The callback dismisses that
 * dialog, then either refreshes the page or shows an error toast. The two progress dialogs sit in
 * fields so that those callbacks, and repeated dismiss calls, can reach them.
 */
package com.callania.metronomewifi;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.callania.metronomewifi.network.wifi.WiFiDirect;
import com.callania.metronomewifi.utils.BackgroundResolver;
import com.callania.metronomewifi.utils.DialogUtils;
import com.callania.metronomewifi.utils.KeyboardUtils;

import unnamed.GroupManager;
import unnamed.SettingsLauncher;
import unnamed.WiFiSettingsHelper;

public class NetworkTitleFragment extends NetworkChildFragment
        implements WiFiDirect.OnWiFiDirectStateChangeListener
{
    private ImageButton wifiSettingsButton;
    private ImageButton networkSettingsButton;
    private Button createGroupButton;
    private Button joinGroupButton;
    private InputMethodManager inputMethodManager;
    /**
     * Set by showCreatingGroupDialog and reset to null on dismissal; null means no creation
     * progress dialog is open.
     */
    private Dialog creatingGroupDialog;
    private Dialog findingGroupsDialog;
    /**
     * Null until onCreate runs, which is why onResume and the keyboard cancel listener check it
     * before posting.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A Handler built with no Looper argument binds to the calling thread's looper, so posted
        // tasks run on the thread that ran onCreate.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(BackgroundResolver.getResource(
                getActivity(),
                R.layout.fragment_network_title,
                R.layout.fragment_network_title_bb),
                container,
                false);
        // bindViews must come first, because updateButtonsState and setUpClickListeners
        // dereference the button fields it sets. The initial state is applied before registering,
        // so the buttons are correct even if no change event ever arrives.
        bindViews(view);
        updateButtonsState();
        registerWiFiDirectListener();
        ensureInputMethodManager();
        setUpClickListeners();
        return view;
    }

    @Override
    public void onDestroy()
    {
        // Removal pairs with the registration in onCreateView and, like it, only happens while
        // getActivity returns an activity.
        unregisterWiFiDirectListener();
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (handler != null)
        {
            // Widths are read in a posted task rather than directly, since getWidth reports 0 for
            // a view that has not been laid out yet.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    equalizeButtonWidths();
                }
            });
        }
    }

    /**
     * Обработчик события изменения состояния Wi-Fi Direct.<br>
     * <br>
     * Обновляет состояние кнопок.

     * @param wiFiDirect Wi-Fi Direct.
     */
    @Override
    public void onWiFiDirectStateChange(WiFiDirect wiFiDirect)
    {
        // Re-reads the current Wi-Fi Direct state rather than relying on anything passed in the
        // event.
        updateButtonsState();
    }

    /**
     * Обработчик, через который откладываются действия фрагмента.
     * @return обработчик или {@code null}.
     */
    Handler getHandler()
    {
        return handler;
    }

    /**
     * Обеспечивает ненулевой валидный
     * {@link #inputMethodManager inputMethodManager}.<br>
     * <br>
     * Если
     * {@link #inputMethodManager inputMethodManager}
     * равен {@code null}, то получает его из
     * {@link com.callania.metronomewifi.App}.
     */
    private void ensureInputMethodManager()
    {
        // Fetched lazily: if the activity was absent during onCreateView, the create-group click
        // retries the lookup before opening its dialog.
        if (inputMethodManager == null)
        {
            Activity activity = getActivity();
            if (activity != null)
            {
                inputMethodManager = App.getInstance(activity).getInputMethodManager();
            }
        }
    }

    private void bindViews(View view)
    {
        createGroupButton = (Button) view.findViewById(R.id.button_create_group);
        joinGroupButton = (Button) view.findViewById(R.id.button_join_to_group);
        networkSettingsButton = (ImageButton) view.findViewById(R.id.image_button_network_settings);
        wifiSettingsButton = (ImageButton) view.findViewById(R.id.image_button_wifi_settings);
    }

    private void setUpClickListeners()
    {
        createGroupButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final Activity activity = getActivity();
                // A null activity means the fragment is detached, and the click is ignored. The
                // create dialog also needs a non-null input method manager, since it shows the
                // keyboard and hands the manager to its cancel listener.
                if (activity != null)
                {
                    ensureInputMethodManager();
                    if (inputMethodManager != null)
                    {
                        showNewGroupDialog(activity, inputMethodManager);
                    }
                }
            }
        });
        joinGroupButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final Activity activity = getActivity();
                if (activity != null)
                {
                    // The progress dialog is shown before the search starts, so
                    // findingGroupsDialog is already set when the callback dismisses it.
                    showFindingGroupsDialog(activity);
                    GroupManager networkManager =
                            App.getInstance(activity).getNetworkManager();
                    networkManager.stopServiceSearch();
                    networkManager.setDiscoveryEnabled(true);
                    networkManager.findGroups(new GroupManager.OperationCallback()
                    {
                        @Override
                        public void onResult(boolean success, boolean skipped)
                        {
                            // Dismissed first, whatever the outcome. The skipped flag marks the
                            // case with no error toast. This dialog's cancel button calls
                            // skipFindingGroups.
                            dismissFindingGroupsDialog();
                            // On failure a toast is shown only when the search was not skipped.
                            if (success)
                            {
                                invalidatePage();
                            }
                            else if (!skipped)
                            {
                                Toast.makeText(
                                        activity,
                                        R.string.error_message_failed_to_initiate_finding_of_groups,
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    });
                }
            }
        });
        networkSettingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final Activity activity = getActivity();
                if (activity != null)
                {
                    SettingsLauncher.launch(activity);
                }
            }
        });
        wifiSettingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final Activity activity = getActivity();
                if (activity != null)
                {
                    WiFiSettingsHelper.openSettings(activity);
                }
            }
        });
    }

    private void registerWiFiDirectListener()
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            // After this, every Wi-Fi Direct state change reaches onWiFiDirectStateChange, which
            // re-runs updateButtonsState.
            App.getInstance(activity).getWiFiDirect().addOnWiFiDirectStateChangeListener(this);
        }
    }

    private void unregisterWiFiDirectListener()
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            App.getInstance(activity).getWiFiDirect().removeOnWiFiDirectStateChangeListener(this);
        }
    }

    private void equalizeButtonWidths()
    {
        // Both buttons take the larger width: widths 180 and 240 give 240 for each, so the two
        // line up.
        int max = Math.max(createGroupButton.getWidth(), joinGroupButton.getWidth());
        createGroupButton.setWidth(max);
        joinGroupButton.setWidth(max);
    }

    private void updateButtonsState()
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            // Group creation and joining are enabled only while Wi-Fi Direct reports enabled; both
            // buttons always share one state.
            boolean enabled = App.getInstance(activity).getWiFiDirect().isEnabled();
            createGroupButton.setEnabled(enabled);
            joinGroupButton.setEnabled(enabled);
            WiFiSettingsHelper.updateButton(activity, wifiSettingsButton);
        }
    }

    private void showNewGroupDialog(final Activity activity, final InputMethodManager imm)
    {
        final Dialog dialog = DialogUtils.createDialog(activity, R.layout.dialog_new_group);
        final EditText groupNameEdit =
                (EditText) dialog.findViewById(R.id.dialog_edit_text_group_name);
        Button createButton = (Button) dialog.findViewById(R.id.dialog_button_create);
        Button cancelButton = (Button) dialog.findViewById(R.id.dialog_button_cancel);
        final App app = App.getInstance(activity);
        final NetworkParameters networkParameters = app.getNetworkParameters();
        dialog.setTitle(R.string.dialog_title_new_group);
        // Prefilled with the last stored group name, so a previous entry reappears.
        groupNameEdit.setText(networkParameters.getGroupName());
        createButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String groupName = groupNameEdit.getText().toString();
                // isEmpty checks length only, so a name of spaces passes. An empty name shows a
                // toast and keeps the dialog open, with nothing stored.
                if (groupName.isEmpty())
                {
                    Toast.makeText(activity,
                            R.string.error_message_missing_group_name,
                            Toast.LENGTH_SHORT)
                        .show();
                    return;
                }
                // Stored before the creation attempt, so the name is kept even if creation then
                // fails.
                networkParameters.setGroupName(groupName);
                // The keyboard is hidden while the dialog window still exists, then the dialog is
                // dismissed.
                KeyboardUtils.hideKeyboard(inputMethodManager, dialog);
                dialog.dismiss();
                // Shown before createGroup so the callback can find creatingGroupDialog to
                // dismiss; a failed but skipped creation closes it silently.
                showCreatingGroupDialog(activity);
                GroupManager networkManager = app.getNetworkManager();
                networkManager.createGroup(groupName, new GroupManager.OperationCallback()
                {
                    @Override
                    public void onResult(boolean success, boolean skipped)
                    {
                        dismissCreatingGroupDialog();
                        if (success)
                        {
                            invalidatePage();
                        }
                        else if (!skipped)
                        {
                            Toast.makeText(activity,
                                    R.string.error_message_failed_to_create_group,
                                    Toast.LENGTH_SHORT)
                                .show();
                        }
                    }
                });
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // cancel rather than dismiss, so the OnCancelListener below fires and the keyboard
                // gets hidden after its 100 ms delay.
                dialog.cancel();
            }
        });
        // The listener gets this fragment so it can post the hiding task through getHandler.
        dialog.setOnCancelListener(new KeyboardHidingCancelListener(this, imm, activity));
        dialog.show();
        // Requested after show, so the edit field is in a visible window when the keyboard opens.
        KeyboardUtils.showKeyboard(imm, groupNameEdit);
    }

    private void showCreatingGroupDialog(final Activity activity)
    {
        creatingGroupDialog = DialogUtils.createDialog(activity, R.layout.dialog_progress);
        TextView message =
                (TextView) creatingGroupDialog.findViewById(R.id.dialog_text_view_message);
        Button cancelButton = (Button) creatingGroupDialog.findViewById(R.id.dialog_button_cancel);
        message.setText(R.string.dialog_message_creating_group);
        cancelButton.setVisibility(View.VISIBLE);
        // The cancel button only asks GroupManager to skip the creation; the dialog stays until
        // the createGroup callback dismisses it.
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                GroupManager networkManager = App.getInstance(activity).getNetworkManager();
                networkManager.skipGroupCreation();
            }
        });
        creatingGroupDialog.setTitle(R.string.app_name);
        // Not cancelable, so the back key and outside touches cannot close it; only
        // dismissCreatingGroupDialog does.
        creatingGroupDialog.setCancelable(false);
        creatingGroupDialog.show();
    }

    private void dismissCreatingGroupDialog()
    {
        // The null check makes a second call a no-op, and clearing the field drops the closed
        // dialog.
        if (creatingGroupDialog != null)
        {
            creatingGroupDialog.dismiss();
            creatingGroupDialog = null;
        }
    }

    private void showFindingGroupsDialog(final Activity activity)
    {
        findingGroupsDialog = DialogUtils.createDialog(activity, R.layout.dialog_progress);
        TextView message =
                (TextView) findingGroupsDialog.findViewById(R.id.dialog_text_view_message);
        Button cancelButton = (Button) findingGroupsDialog.findViewById(R.id.dialog_button_cancel);
        message.setText(R.string.dialog_message_finding_groups);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                GroupManager networkManager = App.getInstance(activity).getNetworkManager();
                // Closing is left to the findGroups callback; this click only asks GroupManager to
                // skip the search.
                networkManager.skipFindingGroups();
            }
        });
        findingGroupsDialog.setTitle(R.string.app_name);
        // Not cancelable, so the dialog only closes through dismissFindingGroupsDialog.
        findingGroupsDialog.setCancelable(false);
        findingGroupsDialog.show();
    }

    private void dismissFindingGroupsDialog()
    {
        if (findingGroupsDialog != null)
        {
            // Dismissal and clearing mirror dismissCreatingGroupDialog, so repeated calls are
            // harmless.
            findingGroupsDialog.dismiss();
            findingGroupsDialog = null;
        }
    }
}
