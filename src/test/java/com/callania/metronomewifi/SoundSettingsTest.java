/*
 * Checks that the sound and volume choices made on the Settings screen reach the shadowed native
 * player. The editor's wooden sounds and the group's electrical tick are each heard in their
 * boosted form. Each wait compares the player's last sound, by content, with samples loaded
 * separately for the same app.
 */
package com.callania.metronomewifi;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.callania.metronomewifi.log.Logger;
import com.callania.metronomewifi.metronome.MetronomeSkin;
import com.callania.metronomewifi.play.Recorder;
import com.callania.metronomewifi.play.ShadowNativePlayer;
import com.callania.metronomewifi.play.Tape;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;

import unnamed.AudioLatencyInfo;
import unnamed.TickSampleSet;

/** The sounds and the volume chosen on the Settings screen are the ones the rhythms play with. */
@RunWith(RobolectricTestRunner.class)
public class SoundSettingsTest {

    @Test
    public void rhythmsPlayTheSoundsAndVolumeChosenInSettings() {
        MainActivity main = AppStarter.startMain().get();
        App app = AppStarter.app();
        DJ dj = app.getDj();
        View settings = AppStarter.openScreen(main, Screener.ScreenName.SETTINGS).getView();
        settings.findViewById(R.id.radio_button_editor_metronome_sound_wooden).performClick();
        settings.findViewById(R.id.radio_button_network_metronome_sound_electrical).performClick();
        settings.findViewById(R.id.check_box_boosted_volume).performClick();
        // The shadow of the DJ's native player records the last sample it was given, which is what
        // every wait below inspects.
        ShadowNativePlayer player = Shadow.extract(dj.musicCenter.nativePlayer);
        // A separate sample set built for the same app supplies the expected arrays; Arrays.equals
        // compares them by content, so sharing the same array instances is not required.
        TickSampleSet sounds = new TickSampleSet(app, new AudioLatencyInfo(app, new Logger()));

        // The editor's rhythm: one bar, its first beat accented.
        View editor = AppStarter.openScreen(main, Screener.ScreenName.EDITOR).getView();
        editor.findViewById(R.id.button_add_bar).performClick();
        editor.findViewById(R.id.image_button_play_stop).performClick();
        // After a bar is added, the editor plays a bell on the accented first beat and a tick on
        // the later beats, so the test waits for the bell first and then for the tick.
        AppStarter.idleUntil(() -> Arrays.equals(sounds.boostedWoodenBell, player.getLastSound()), 20_000,
                "the editor's bell");
        AppStarter.idleUntil(() -> Arrays.equals(sounds.boostedWoodenTick, player.getLastSound()), 20_000,
                "the editor's tick");
        editor.findViewById(R.id.image_button_play_stop).performClick();

        // A group's rhythm, as the network hands it to the DJ.
        Tape tape = dj.getTapeForNetworkRhythm();
        // The network tape is emptied before one entry is recorded, so the group's rhythm plays
        // only what this test puts on it.
        new Recorder().clearTape(tape);
        new Recorder().record(tape, 200_000_000L, 0, 0);
        // The start time is 100 ms ahead on the app's own TimeKeeper clock, leaving the DJ time to
        // schedule the first beat.
        dj.playNetworkRhythm(app.getTimeKeeper().getNanoTime() + 100_000_000L, -1, tape);
        AppStarter.idleUntil(() -> Arrays.equals(sounds.boostedElectricalTick, player.getLastSound()), 20_000,
                "the group's tick");
        dj.stopNetworkRhythm();

        // Besides the sounds themselves, the skin must also report the boosted volume.
        assertTrue(MetronomeSkin.isVolumeBoosted(app.getMetronomeSkin()));
    }
}
