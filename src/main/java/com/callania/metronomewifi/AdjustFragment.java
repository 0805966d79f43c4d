/*
 * Shows this device's audio latency and group membership, and lets the user shift a millisecond
 * adjustment with a seek bar or step buttons. Each requested value goes through applyLatency:
 * milliseconds become nanoseconds and are passed to DJ.setLatencyCorrection. The value
 * DJ.getLatencyAdjustment gives back is stored on the linker and shown. The fragment registers
 * itself with NetworkCommunicator and GroupManager in onCreateView, and with DJ only when
 * recalibration starts. onDestroy removes all three registrations and stops the linker.
 * Calibration progress is shown in a modal dialog created when DJ reports the start.
 */
package com.callania.metronomewifi;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.callania.metronomewifi.utils.BackgroundResolver;
import com.callania.metronomewifi.utils.DialogUtils;
import com.callania.metronomewifi.utils.TimeString;

import unnamed.GroupManager;

/**
 * Fragment to show and edit metronome synchronization.
 */
public class AdjustFragment extends Fragment implements NetworkCommunicator.OnClientPreparationsChangedListener,
        GroupManager.GroupChangeListener, DJ.CalibrationCallback {

    private View groupDetailsContainer;
    private View adjustmentContainer;
    private SeekBar adjustmentSeekBar;
    private TextView audioLatencyView;
    private TextView noJointView;
    private TextView groupOwnerView;
    private TextView groupNameView;
    private TextView minMsView;
    private TextView maxMsView;
    private TextView adjustmentMsView;
    private Button recalibrateButton;
    private Button minus10Button;
    private Button minus5Button;
    private Button minus1Button;
    private Button plus10Button;
    private Button plus5Button;
    private Button plus1Button;
    /**
     * Non-null only from onCalibrationStarted until onCalibrationFinished or unregisterListeners
     * clears it.
     */
    private CalibrationDialog calibrationDialog;

    /**
     * If no activity is attached at construction, the dialog and progress bar stay null and every
     * method below does nothing.
     */
    class CalibrationDialog {

        private Dialog dialog;
        private ProgressBar progressBar;

        /**
         * progressMax is the cycle count. onCalibrationProgress sets cycle + 1, so with cycles
         * counted from zero, the last cycle fills the bar.
         */
        CalibrationDialog(final int progressMax) {
            final Activity context = AdjustFragment.this.getActivity();
            if (context != null) {
                dialog = DialogUtils.createDialog(context, R.layout.dialog_calibration);
                progressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar_calibration);
                Button buttonCancel = (Button) dialog.findViewById(R.id.dialog_button_cancel);
                dialog.setTitle(R.string.dialog_title_calibration);
                Drawable drawable = getResources().getDrawable(R.drawable.progress_track);
                progressBar.setProgressDrawable(drawable);
                progressBar.setMax(progressMax);
                progressBar.setProgress(0);
                final App application = App.getInstance(context);
                // The button only asks DJ to skip calibration. The dialog is dismissed in
                // onCalibrationFinished or unregisterListeners, not here.
                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DJ dj = application.getDj();
                        dj.skipCalibration();
                    }
                });
                // Back presses and outside touches cannot close it, so the cancel button is the
                // only user exit.
                dialog.setCancelable(false);
            }
        }

        public void dismissDialog() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        public void showDialog() {
            if (dialog != null) {
                dialog.show();
            }
        }

        public void setProgress(int progress) {
            if (progressBar != null) {
                progressBar.setProgress(progress);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(BackgroundResolver.getResource(getActivity(), R.layout.fragment_adjust,
                R.layout.fragment_adjust_bb), container, false);
        // bindViews must come first. setupProgressRange must also run before refreshAllViews: with
        // the seek bar's default max of 100, a +50 ms adjustment (progress 300) would be clamped
        // to 100.
        bindViews(result);
        setupProgressRange();
        refreshAllViews();
        registerListeners();
        setButtonListeners();
        setSeekBarListener();
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        finishSetup();
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy, while getActivity still returns the activity;
        // unregisterListeners and stopMetronome do nothing without it.
        unregisterListeners();
        stopMetronome();
        super.onDestroy();
    }

    @Override
    public void onClientPreparationsChanged() {
        // A preparations change can alter membership and the stored adjustment, so both views are
        // refreshed.
        updateGroupViews();
        updateGroupDetails();
    }

    @Override
    public void onGroupChanged() {
        updateGroupViews();
    }

    @Override
    public void onCalibrationFinished(boolean stopped) {
        Activity context = getActivity();
        if (context != null) {
            App application = App.getInstance(context);
            DJ dj = application.getDj();
            // Removed first, so no further calibration events reach this fragment after it
            // finishes.
            dj.removeCalibrationCallback(this);
            calibrationDialog.dismissDialog();
            calibrationDialog = null;
            if (stopped) {
                Toast.makeText(context, R.string.message_calibration_failed, Toast.LENGTH_SHORT).show();
            }
        }
        // Runs even without an activity. That re-enables the recalibrate button; the latency text
        // is skipped in that case.
        updateLatencyViews();
    }

    @Override
    public void onCalibrationProgress(int cycle) {
        if (calibrationDialog != null) {
            // Progress updates that arrive after the dialog was cleared are ignored.
            calibrationDialog.setProgress(cycle + 1);
        }
    }

    @Override
    public void onCalibrationStarted(int cyclesCount) {
        // A new dialog for every run, sized to that run's cycle count.
        calibrationDialog = new CalibrationDialog(cyclesCount);
        calibrationDialog.showDialog();
    }

    private void updateLatencyViews() {
        enableRecalibrate();
        showAudioLatency();
    }

    private void showAudioLatency() {
        Activity context = getActivity();
        if (context == null) {
            return;
        }
        App application = App.getInstance(context);
        DJ.CalibrationState calibrationState = application.getDj().getCalibrationState();
        String audioLatencyText;
        // A number is shown only once DJ marks the latency as applied; otherwise a placeholder
        // string is shown.
        if (calibrationState.latencyApplied) {
            audioLatencyText = TimeString.from(context, calibrationState.latency);
        } else {
            audioLatencyText = getString(R.string.audio_latency_undefined);

        }
        audioLatencyView.setText(audioLatencyText);
    }

    private void updateGroupViews() {
        Activity context = getActivity();
        if (context == null) {
            return;
        }
        App application = App.getInstance(context);
        NetworkCommunicator networkCommunicator = application.getNetworkCommunicator();
        GroupManager groupManager = application.getNetworkManager();

        String groupName = networkCommunicator.getGroupName();
        String groupAddress = networkCommunicator.getGroupAddress();
        // Both name and address must be non-empty to count as a group. Hosting with no group shows
        // only the owner text. Neither case shows the no-joint text.
        boolean isGroup = !TextUtils.isEmpty(groupName) && !TextUtils.isEmpty(groupAddress);
        boolean isServer = groupManager.isHostingService();
        boolean noJoint = !isServer && !isGroup;
        int groupVisibility = isGroup ? View.VISIBLE : View.GONE;

        noJointView.setVisibility(noJoint ? View.VISIBLE : View.GONE);
        groupOwnerView.setVisibility(isServer ? View.VISIBLE : View.GONE);
        if (isGroup) {
            // The name is set only when a group exists; otherwise the old text stays in the hidden
            // container.
            String quotedGroupName = getString(R.string.quoted_string, groupName);
            groupNameView.setText(quotedGroupName);
        }
        groupDetailsContainer.setVisibility(groupVisibility);
    }

    private void registerListeners() {
        Activity context = getActivity();
        if (context == null) {
            return;
        }
        App application = App.getInstance(context);
        NetworkCommunicator networkCommunicator = application.getNetworkCommunicator();
        GroupManager groupManager = application.getNetworkManager();

        // Paired with removePreparationsListener and clearGroupChangeListener in
        // unregisterListeners.
        networkCommunicator.setPreparationsListener(this);
        groupManager.setGroupChangeListener(this);
    }

    private void startMetronome() {
        Activity context = getActivity();
        if (context != null) {
            App application = App.getInstance(context);
            // Called after each seek bar release and each step button press.
            application.getLinker().start();
        }
    }

    private void stopMetronome() {
        Activity context = getActivity();
        if (context != null) {
            App application = App.getInstance(context);
            application.getLinker().stop();
        }
    }

    private void finishSetup() {
        Activity context = getActivity();
        if (context != null) {
            App.getInstance(context).getScreener().setupFinished();
        }
    }

    private void unregisterListeners() {
        Activity context = getActivity();
        if (context == null) {
            return;
        }
        App application = App.getInstance(context);
        NetworkCommunicator networkCommunicator = application.getNetworkCommunicator();
        GroupManager groupManager = application.getNetworkManager();

        networkCommunicator.removePreparationsListener(this);
        groupManager.clearGroupChangeListener(this);
        application.getDj().removeCalibrationCallback(this);
        if (calibrationDialog != null) {
            calibrationDialog.dismissDialog();
            calibrationDialog = null;
        }
    }

    private void setSeekBarListener() {
        adjustmentSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress 0 to 500 maps to -250 to +250 ms, so progress 400 requests +150 ms.
                    long latencyMs = progress - 250L;
                    long adjustedMs = applyLatency(latencyMs);
                    showAdjustmentText(adjustedMs);
                    // If DJ returns a different value, for example +120 for +150, the thumb moves
                    // to 370 to match. That programmatic change has fromUser false, so it does not
                    // call back into this branch.
                    if (latencyMs != adjustedMs) {
                        showAdjustmentProgress(adjustedMs);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Nothing to do
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The metronome starts only on release, not on every drag step.
                startMetronome();
            }
        });
    }

    private void setButtonListeners() {
        recalibrateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startCalibration();
            }
        });
        minus10Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shiftAdjustment(-10);
            }
        });
        minus5Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shiftAdjustment(-5);
            }
        });
        minus1Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shiftAdjustment(-1);
            }
        });
        plus10Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shiftAdjustment(10);
            }
        });
        plus5Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shiftAdjustment(5);
            }
        });
        plus1Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shiftAdjustment(1);
            }
        });
    }

    private void setupProgressRange() {
        // The seek bar covers adjustments from -250 ms to +250 ms
        adjustmentSeekBar.setMax(500);
        // The labels use the same formatting as the live value: "-250" and "+250".
        String minMsText = formatAdjustment(-250L);
        String maxMsText = formatAdjustment(250L);
        minMsView.setText(minMsText);
        maxMsView.setText(maxMsText);
    }

    private void showAdjustment(long ms) {
        showAdjustmentProgress(ms);
        showAdjustmentText(ms);
    }

    private void showAdjustmentProgress(long ms) {
        // -250 ms maps to progress 0, 0 ms to 250 and +250 ms to 500. SeekBar clamps values
        // outside 0 to max.
        adjustmentSeekBar.setProgress((int) (ms + 250L));
    }

    private void showAdjustmentText(long ms) {
        String adjustVal = formatAdjustment(ms);
        adjustmentMsView.setText(adjustVal);
    }

    private void refreshAllViews() {
        // Order matters: updateGroupDetails may overwrite the adjustment shown.
        updateLatencyViews();
        updateGroupViews();
        updateGroupDetails();
    }

    private void enableRecalibrate() {
        // Undoes the disable in startCalibration; reached only through updateLatencyViews.
        recalibrateButton.setEnabled(true);
    }

    private void bindViews(View view) {
        groupDetailsContainer = view.findViewById(R.id.container_group_details);
        adjustmentContainer = view.findViewById(R.id.container_adjustment);
        adjustmentSeekBar = (SeekBar) view.findViewById(R.id.seek_bar_adjustment);
        audioLatencyView = (TextView) view.findViewById(R.id.text_view_audio_latency);
        noJointView = (TextView) view.findViewById(R.id.text_view_no_joint_with_any_group);
        groupOwnerView = (TextView) view.findViewById(R.id.text_view_this_is_a_group_owner);
        groupNameView = (TextView) view.findViewById(R.id.text_view_adjust_group_name);
        minMsView = (TextView) view.findViewById(R.id.text_view_adjustment_min_ms);
        maxMsView = (TextView) view.findViewById(R.id.text_view_adjustment_max_ms);
        adjustmentMsView = (TextView) view.findViewById(R.id.text_view_adjustment_ms);
        recalibrateButton = (Button) view.findViewById(R.id.button_recalibrate);
        minus10Button = (Button) view.findViewById(R.id.button_minus_10_ms);
        minus5Button = (Button) view.findViewById(R.id.button_minus_5_ms);
        minus1Button = (Button) view.findViewById(R.id.button_minus_1_ms);
        plus10Button = (Button) view.findViewById(R.id.button_plus_10_ms);
        plus5Button = (Button) view.findViewById(R.id.button_plus_5_ms);
        plus1Button = (Button) view.findViewById(R.id.button_plus_1_ms);
    }

    private String formatAdjustment(long adjustment) {
        // Only positive values get a plus sign: 5 gives "+5", 0 gives "0", and -5 keeps its own
        // "-5".
        String text = String.valueOf(adjustment);
        if (adjustment > 0L) {
            text = '+' + text;
        }
        return text;
    }

    private void updateGroupDetails() {
        Activity context = getActivity();
        if (context == null) {
            return;
        }
        App application = App.getInstance(context);
        NetworkCommunicator networkCommunicator = application.getNetworkCommunicator();

        String groupName = networkCommunicator.getGroupName();
        String groupAddress = networkCommunicator.getGroupAddress();
        boolean isGroup = !TextUtils.isEmpty(groupName) && !TextUtils.isEmpty(groupAddress);
        int groupDetailsVisibility;
        if (isGroup) {
            groupDetailsVisibility = View.VISIBLE;
            // The linker holds nanoseconds; integer division truncates toward zero, so 12,345,678
            // ns shows as 12 ms.
            long adjustment = application.getLinker().getAdjustment() / 1000000;
            showAdjustment(adjustment);
        } else {
            groupDetailsVisibility = View.GONE;
            // Outside a group the controls show 0, but the linker's stored adjustment is not
            // changed.
            showAdjustment(0L);
        }
        adjustmentContainer.setVisibility(groupDetailsVisibility);
    }

    private long getLatencyMs() {
        // Returns 0 when no activity is attached.
        long latency = 0;
        Activity context = getActivity();
        if (context != null) {
            App application = App.getInstance(context);
            latency = application.getLinker().getAdjustment() / 1000000;
        }
        return latency;
    }

    private void shiftAdjustment(long deltaMs) {
        // Steps from the linker's stored value, not from the thumb position. With 30 ms stored,
        // the -10 button requests 20 ms.
        long latencyMs = getLatencyMs();
        latencyMs += deltaMs;
        long adjustedMs = applyLatency(latencyMs);
        startMetronome();
        showAdjustment(adjustedMs);
    }

    private void startCalibration() {
        Activity context = getActivity();
        if (context != null) {
            // Stays disabled until updateLatencyViews runs from onCalibrationFinished.
            recalibrateButton.setEnabled(false);
            App application = App.getInstance(context);
            DJ dj = application.getDj();
            // The callback is registered before the start, so the started and progress events are
            // received.
            dj.setCalibrationCallback(this);
            dj.startCalibration();
        }
    }

    private long applyLatency(long latencyMs) {
        // Returns 0 without an activity; callers then display 0 without anything being applied.
        long adjustedMs = 0;
        Activity context = getActivity();
        if (context != null) {
            App application = App.getInstance(context);
            DJ dj = application.getDj();
            // 20 ms becomes 20,000,000 ns.
            long latency = latencyMs * 1000000L;
            dj.setLatencyCorrection(latency);
            // DJ's adjustment, not the requested value, is what the linker receives and what the
            // caller shows.
            latency = dj.getLatencyAdjustment();
            application.getLinker().setAdjustment(latency);
            adjustedMs = latency / 1000000L;
        }
        return adjustedMs;
    }
}
