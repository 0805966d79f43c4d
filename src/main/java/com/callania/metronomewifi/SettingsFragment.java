/*
 * Settings screen for the editor and network metronome sounds, the synchronization type and four
 * app-wide switches; changes are written back to the settings objects held by App. onCreateView
 * binds the controls and fills them from the stored settings with listeners detached, so filling
 * does not write values back. It also creates the tap detector and hooks up the bottom spacer.
 * Each tap on the spacer adds a timestamp to a TempoDetector, and a TempoCheckTask then queries it
 * off the main thread; a true result flips log visibility. On every resume the taps are cleared
 * and the Screener is told the screen is ready.
 */
package com.callania.metronomewifi;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.callania.metronomewifi.network.SynchronizationType;
import com.callania.metronomewifi.time.TimeKeeper;
import com.callania.metronomewifi.utils.BackgroundResolver;

import unnamed.TempoDetector;

public class SettingsFragment extends Fragment {
    public RadioGroup editorSoundGroup;
    public RadioButton editorMechanicalButton;
    public RadioButton editorElectricalButton;
    public RadioButton editorWoodenButton;
    public RadioGroup networkSoundGroup;
    public RadioButton networkMechanicalButton;
    public RadioButton networkElectricalButton;
    public RadioButton networkWoodenButton;
    public RadioGroup syncTypeGroup;
    public RadioButton syncFastButton;
    public RadioButton syncNormalButton;
    public RadioButton syncUtmostButton;
    public CheckBox boostedVolumeBox;
    public CheckBox keepScreenOnBox;
    public CheckBox blackBackgroundBox;
    public CheckBox showNotificationsBox;
    public View bottomSpaceView;
    public TempoDetector tempoDetector;

    /**
     * Maps the checked button id to a sound. An unknown id, including -1 after a cleared check,
     * keeps the stored sound, and the setter runs only when the value actually changes.
     */
    public final RadioGroup.OnCheckedChangeListener editorSoundListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // getActivity returns null once the fragment is detached; the change is then dropped.
            Activity a = getActivity();
            if (a != null) {
                EditorSettings settings = App.getInstance(a).getEditorSettings();
                MetronomeSound initialSound = settings.getMetronomeSound();
                MetronomeSound sound;
                switch (checkedId) {
                    case R.id.radio_button_editor_metronome_sound_mechanical:
                        sound = MetronomeSound.MECHANICAL;
                        break;
                    case R.id.radio_button_editor_metronome_sound_electrical:
                        sound = MetronomeSound.ELECTRICAL;
                        break;
                    case R.id.radio_button_editor_metronome_sound_wooden:
                        sound = MetronomeSound.WOODEN;
                        break;
                    default:
                        sound = initialSound;
                        break;
                }
                if (sound != initialSound) {
                    settings.setMetronomeSound(sound);
                }
            }
        }
    };

    /**
     * Same mapping as editorSoundListener, but for the network sound ids and NetworkSettings.
     */
    public final RadioGroup.OnCheckedChangeListener networkSoundListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            Activity a = getActivity();
            if (a != null) {
                NetworkSettings settings = App.getInstance(a).getNetworkSettings();
                MetronomeSound initialSound = settings.getMetronomeSound();
                MetronomeSound sound;
                switch (checkedId) {
                    case R.id.radio_button_network_metronome_sound_mechanical:
                        sound = MetronomeSound.MECHANICAL;
                        break;
                    case R.id.radio_button_network_metronome_sound_electrical:
                        sound = MetronomeSound.ELECTRICAL;
                        break;
                    case R.id.radio_button_network_metronome_sound_wooden:
                        sound = MetronomeSound.WOODEN;
                        break;
                    default:
                        sound = initialSound;
                        break;
                }
                if (sound != initialSound) {
                    settings.setMetronomeSound(sound);
                }
            }
        }
    };

    /**
     * Unknown ids fall back to the stored type, so only a FAST, NORMAL or UTMOST choice that
     * differs from the stored one is saved.
     */
    public final RadioGroup.OnCheckedChangeListener sync_type_listener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            Activity a = getActivity();

            if (a != null) {
                NetworkSettings settings = App.getInstance(a).getNetworkSettings();
                SynchronizationType initialType = settings.getSynchronizationType();
                SynchronizationType type;
                switch (i) {
                    case R.id.radio_button_sync_type_fast:
                        type = SynchronizationType.FAST;
                        break;
                    case R.id.radio_button_sync_type_normal:
                        type = SynchronizationType.NORMAL;
                        break;
                    case R.id.radio_button_sync_type_utmost:
                        type = SynchronizationType.UTMOST;
                        break;
                    default:
                        type = initialType;
                        break;
                }

                if (type != initialType) {
                    settings.setSynchronizationType(type);
                }
            }
        }
    };

    /**
     * Each check-box listener writes its flag straight to AppSettings without comparing it to the
     * stored value. bindCheckBox detaches them while filling, so loading does not trigger these
     * writes.
     */
    public final CompoundButton.OnCheckedChangeListener boostedVolumeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Activity a = getActivity();
            if (a != null) {
                App.getInstance(a).getAppSettings().setBoostedVolume(isChecked);
            }
        }
    };

    public final CompoundButton.OnCheckedChangeListener keepScreenOnListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Activity a = getActivity();
            if (a != null) {
                App.getInstance(a).getAppSettings().setKeepScreenOn(isChecked);
            }
        }
    };

    public final CompoundButton.OnCheckedChangeListener blackBackgroundListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Activity a = getActivity();
            if (a != null) {
                App.getInstance(a).getAppSettings().setBlackBackground(isChecked);
            }
        }
    };

    public final CompoundButton.OnCheckedChangeListener showNotificationsListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Activity a = getActivity();
            if (a != null) {
                App.getInstance(a).getAppSettings().setShowNotifications(isChecked);
            }
        }
    };

    /**
     * Passed to TempoCheckTask and run from onPostExecute, that is, on the main thread.
     */
    public final Runnable logToggler = new Runnable() {
        @Override
        public void run() {
            toggleLogVisibility();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // BackgroundResolver chooses between the two layouts. Both must contain every id read in
        // bindViews, or the later calls fail on a null view.
        View view = inflater.inflate(BackgroundResolver.getResource(getActivity(), R.layout.fragment_settings, R.layout.fragment_settings_bb), container, false);
        // Order matters: loadSettings and bindBottomSpaceListener use the views bound here, and
        // the detector must exist before the first tap can be recorded.
        bindViews(view);
        loadSettings();
        createTempoDetector();
        bindBottomSpaceListener();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing on resume keeps taps from an earlier visit from mixing with new ones in the
        // detector.
        resetTaps();
        // Lets the Screener post a parked screen request or clear its busy flag; see
        // Screener.setupFinished.
        notifyScreenerSetupFinished();
    }

    public final void bindViews(View layout) {
        editorSoundGroup = (RadioGroup) layout.findViewById(R.id.radio_group_editor_metronome_sound);
        editorMechanicalButton = (RadioButton) layout.findViewById(R.id.radio_button_editor_metronome_sound_mechanical);
        editorElectricalButton = (RadioButton) layout.findViewById(R.id.radio_button_editor_metronome_sound_electrical);
        editorWoodenButton = (RadioButton) layout.findViewById(R.id.radio_button_editor_metronome_sound_wooden);

        networkSoundGroup = (RadioGroup) layout.findViewById(R.id.radio_group_network_metronome_sound);
        networkMechanicalButton = (RadioButton) layout.findViewById(R.id.radio_button_network_metronome_sound_mechanical);
        networkElectricalButton = (RadioButton) layout.findViewById(R.id.radio_button_network_metronome_sound_electrical);
        networkWoodenButton = (RadioButton) layout.findViewById(R.id.radio_button_network_metronome_sound_wooden);

        syncTypeGroup = (RadioGroup) layout.findViewById(R.id.radio_group_sync_type);
        syncFastButton = (RadioButton) layout.findViewById(R.id.radio_button_sync_type_fast);
        syncNormalButton = (RadioButton) layout.findViewById(R.id.radio_button_sync_type_normal);
        syncUtmostButton = (RadioButton) layout.findViewById(R.id.radio_button_sync_type_utmost);

        boostedVolumeBox = (CheckBox) layout.findViewById(R.id.check_box_boosted_volume);
        keepScreenOnBox = (CheckBox) layout.findViewById(R.id.check_box_keep_screen_on);
        blackBackgroundBox = (CheckBox) layout.findViewById(R.id.check_box_black_background);
        showNotificationsBox = (CheckBox) layout.findViewById(R.id.check_box_show_notifications);
        bottomSpaceView = layout.findViewById(R.id.view_bottom_space);
    }

    /**
     * Inverts the stored flag and shows a toast for the new state. It is reached through
     * logToggler from onPostExecute, so it runs on the main thread, which Toast.show needs.
     */
    public final void toggleLogVisibility() {
        Activity a = getActivity();

        if (a != null) {
            AppSettings settings = App.getInstance(a).getAppSettings();
            boolean isShowLog = !settings.isShowLog();
            settings.setShowLog(isShowLog);

            if (isShowLog) {
                Toast.makeText(a, R.string.message_log_is_available, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(a, R.string.message_log_is_not_available, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads all seven values first, then fills each control. Without an activity nothing is
     * loaded, and the controls keep their layout defaults.
     */
    public final void loadSettings() {
        Activity a = getActivity();

        if (a != null) {
            App app = App.getInstance(a);
            EditorSettings editorSettings = app.getEditorSettings();
            NetworkSettings networkSettings = app.getNetworkSettings();
            AppSettings appSettings = app.getAppSettings();
            MetronomeSound editorSound = editorSettings.getMetronomeSound();
            MetronomeSound networkSound = networkSettings.getMetronomeSound();
            SynchronizationType syncType = networkSettings.getSynchronizationType();
            boolean boostedVolume = appSettings.isBoostedVolume();
            boolean keepScreenOn = appSettings.isKeepScreenOn();
            boolean blackBackground = appSettings.isBlackBackground();
            boolean showNotifications = appSettings.isShowNotifications();
            bindSoundGroup(editorSound, editorSoundGroup, editorMechanicalButton, editorElectricalButton, editorWoodenButton, editorSoundListener);
            bindSoundGroup(networkSound, networkSoundGroup, networkMechanicalButton, networkElectricalButton, networkWoodenButton, networkSoundListener);
            bindSyncTypeGroup(syncType, syncTypeGroup, syncFastButton, syncNormalButton, syncUtmostButton, sync_type_listener);
            bindCheckBox(boostedVolumeBox, boostedVolume, boostedVolumeListener);
            bindCheckBox(keepScreenOnBox, keepScreenOn, keepScreenOnListener);
            bindCheckBox(blackBackgroundBox, blackBackground, blackBackgroundListener);
            bindCheckBox(showNotificationsBox, showNotifications, showNotificationsListener);
        }
    }

    /**
     * Detach, clear, check, reattach: with the listener attached, clearCheck and setChecked would
     * call it and write the value straight back. A sound with no case leaves the group unchecked.
     * A null sound throws NullPointerException, because switching on a null enum does.
     */
    public final void bindSoundGroup(MetronomeSound metronomeSound, RadioGroup radioGroup, RadioButton mechanicalButton, RadioButton electricalButton, RadioButton woodenButton, RadioGroup.OnCheckedChangeListener soundListener) {
        radioGroup.setOnCheckedChangeListener(null);
        radioGroup.clearCheck();
        switch (metronomeSound) {
            case MECHANICAL:
                mechanicalButton.setChecked(true);
                break;
            case ELECTRICAL:
                electricalButton.setChecked(true);
                break;
            case WOODEN:
                woodenButton.setChecked(true);
                break;
        }
        radioGroup.setOnCheckedChangeListener(soundListener);
    }

    /**
     * Same detach-and-restore pattern as bindSoundGroup, applied to the synchronization type.
     */
    public final void bindSyncTypeGroup(SynchronizationType type, RadioGroup typeGroup, RadioButton fastButton, RadioButton normalButton, RadioButton utmostButton, RadioGroup.OnCheckedChangeListener typeListener) {
        typeGroup.setOnCheckedChangeListener(null);
        typeGroup.clearCheck();

        switch (type) {
            case FAST:
                fastButton.setChecked(true);
                break;
            case NORMAL:
                normalButton.setChecked(true);
                break;
            case UTMOST:
                utmostButton.setChecked(true);
                break;
        }
        typeGroup.setOnCheckedChangeListener(typeListener);
    }

    /**
     * setChecked calls any attached listener when the state changes, so the listener is removed
     * first to keep the loaded value from being written back.
     */
    public final void bindCheckBox(CheckBox checkBox, boolean isChecked, CheckBox.OnCheckedChangeListener isCheckedListener) {
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isChecked);
        checkBox.setOnCheckedChangeListener(isCheckedListener);
    }

    /**
     * bottomSpaceView must already be bound; bindViews runs earlier in onCreateView.
     */
    public final void bindBottomSpaceListener() {
        bottomSpaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordTap();
            }
        });
    }

    // Each tap records a timestamp; a positive background check toggles the log
    public final void recordTap() {
        // tempoDetector is null if the view was created without an activity; taps are then
        // ignored.
        if (tempoDetector != null) {
            tempoDetector.recordTimestamp();
            // A new task starts for every tap. It shares the detector and queries it in the
            // background, after the timestamp has been recorded here.
            TempoCheckTask tempoCheckTask = new TempoCheckTask(tempoDetector, logToggler);
            tempoCheckTask.execute();
        }
    }

    /**
     * Called from onResume, so a stability check only sees taps made since the screen was last
     * resumed.
     */
    public final void resetTaps() {
        if (tempoDetector != null) {
            tempoDetector.reset();
        }
    }

    /**
     * Skipped when the fragment has no activity, in which case the Screener is not notified.
     */
    public final void notifyScreenerSetupFinished() {
        Activity a = getActivity();

        if (a != null) {
            Screener screener = App.getInstance(a).getScreener();
            screener.setupFinished();
        }
    }

    /**
     * The detector reads time from the app's TimeKeeper. With no activity it stays null, and
     * recordTap and resetTaps do nothing.
     */
    public final void createTempoDetector() {
        Activity a = getActivity();

        if (a != null) {
            TimeKeeper timeKeeper = App.getInstance(a).getTimeKeeper();
            tempoDetector = new TempoDetector(timeKeeper);
        }
    }

    /**
     * A static nested class has no implicit reference to the fragment; it reaches the fragment
     * only through the callback passed in.
     */
    public static class TempoCheckTask extends AsyncTask<Void, Void, Boolean> {
        public final TempoDetector tempoDetector;
        public final Runnable onSuccess;

        public TempoCheckTask(TempoDetector tempoDetector, Runnable onSuccess) {
            this.tempoDetector = tempoDetector;
            this.onSuccess = onSuccess;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            // A null detector counts as not stable, so the callback does not run.
            boolean isTempoStable = false;
            if (tempoDetector != null) {
                isTempoStable = tempoDetector.isTempoStable();
            }
            return isTempoStable;
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Only a true result runs onSuccess. doInBackground never returns null, so unboxing
            // here cannot fail.
            if (result) {
                onSuccess.run();
            }
        }
    }
}
