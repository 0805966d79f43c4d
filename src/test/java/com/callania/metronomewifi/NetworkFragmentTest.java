/*
 * Drives the Network screen of the started app through real clicks on its views and dialogs. It
 * covers hosting a group and deleting it, the Wi-Fi settings button, losing a hosted group when
 * Wi-Fi goes off, and finding, joining and leaving groups hosted by OtherPhone peers. It also
 * covers a join that fails, clock synchronisation, playing the host's rhythm, a latency adjustment
 * kept per group, a group dropped by its host, and leaving through the notification. Every wait
 * polls with the starter's idleUntil and gives up after WAIT. The peer fields let the cleanup
 * after each test stop whatever servers the test started.
 */
package com.callania.metronomewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.callania.metronomewifi.play.Player;
import com.callania.metronomewifi.play.Tape;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.GroupManager;

/**
 * The Network screen, reached from the drawer of the started app; the other phone of a group is
 * {@link OtherPhone}.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkFragmentTest {

    /**
     * Upper bound of each wait, in main looper time (about a fifth of it in real time): a
     * connection's steps run on real threads and sockets, and leaving waits out the good-bye.
     */
    private static final long WAIT = 30_000;

    /**
     * Set only by tests that make a peer; it stays null otherwise, which the cleanup checks before
     * stopping the peer's server.
     */
    private OtherPhone other;
    private OtherPhone second;

    /** Ends the groups' connections, so that no socket outlives the test. */
    @After
    public void closeConnections() {
        // This phone's server and client are both stopped whatever role the test gave it, since a
        // test may have hosted or joined.
        AppStarter.app().getNetworkCommunicator().stopServer();
        AppStarter.app().getNetworkCommunicator().dropClient();
        if (other != null) {
            other.communicator.stopServer();
        }
        if (second != null) {
            second.communicator.stopServer();
        }
        // Gives the stops a short time on the looper before the next test starts.
        AppStarter.idle(200);
    }

    private static MainActivity openNetworkScreen() {
        MainActivity main = AppStarter.startMain().get();
        AppStarter.openScreen(main, Screener.ScreenName.NETWORK);
        return main;
    }

    /**
     * performClick returns true only when the view had a click listener, so the assertion also
     * fails on a view that is shown but not wired up.
     */
    private static void click(MainActivity main, int id) {
        assertTrue(main.findViewById(id).performClick());
        AppStarter.idle(100);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * A view missing from the current layout counts as not shown instead of failing; isShown also
     * requires the view's ancestors to be visible.
     */
    private static boolean shown(MainActivity main, int id) {
        View view = main.findViewById(id);
        return view != null && view.isShown();
    }

    /** Answers the latest dialog with the given button. */
    private static void answer(int button) {
        // Acts on the newest dialog only; a button id that the dialog lacks makes findViewById
        // return null and the click fails.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        AppStarter.idle(100);
    }

    /**
     * Opens the create dialog, types the name and presses create; the name may be empty, which the
     * first test uses to provoke the error toast.
     */
    private static void createGroup(MainActivity main, String name) {
        click(main, R.id.button_create_group);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_text_group_name)).setText(name);
        dialog.findViewById(R.id.dialog_button_create).performClick();
        AppStarter.idle(100);
    }

    /** Finds the groups, selects the first and joins it, as a user would on the Network screen. */
    private static void joinFirstGroup(MainActivity main) {
        joinGroup(main, 0);
    }

    /** Finds the groups, selects the one in the given row and joins it. */
    private static void joinGroup(MainActivity main, int row) {
        click(main, R.id.button_join_to_group);
        // The list must hold more rows than the requested index, so row 1 waits for at least two
        // groups.
        AppStarter.idleUntil(() -> shown(main, R.id.list_view_groups)
                && ((ListView) main.findViewById(R.id.list_view_groups)).getCount() > row,
                WAIT, "the groups list");
        ListView groups = main.findViewById(R.id.list_view_groups);
        // The position and the id are both the row number; no item view is passed.
        groups.performItemClick(null, row, row);
        AppStarter.idle(100);
        click(main, R.id.button_join);
        // The joined dashboard becoming visible is taken as the end of joining.
        AppStarter.idleUntil(() -> shown(main, R.id.container_my_joint_dashboard), WAIT, "joining");
    }

    private static void awaitSynchronized() {
        NetworkCommunicator communicator = AppStarter.app().getNetworkCommunicator();
        // Clock synchronisation counts as finished when the client preparations reach OVER.
        AppStarter.idleUntil(() -> communicator.getPreparations() == NetworkCommunicator.ClientPreparations.OVER,
                WAIT, "the clock synchronisation");
    }

    @Test
    public void hostsAGroupUnderItsNameAndDeletesIt() {
        MainActivity main = openNetworkScreen();
        GroupManager groups = AppStarter.app().getNetworkManager();

        // An empty name gives the missing-name toast and leaves the dialog open, and no service is
        // hosted.
        createGroup(main, "");
        assertEquals(main.getString(R.string.error_message_missing_group_name), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(groups.isHostingService());

        // The failed dialog is dismissed so that the next latest dialog is the new create dialog.
        ShadowDialog.getLatestDialog().dismiss();
        createGroup(main, "Band");
        AppStarter.idleUntil(() -> shown(main, R.id.text_view_group_name), WAIT, "the hosted group");
        assertEquals("Band", text(main, R.id.text_view_group_name));
        assertTrue(groups.isHostingService());
        assertTrue(AppStarter.app().getNetworkCommunicator().isServerRunning());
        // The group's server leaves the app's serial background tasks free.
        boolean[] ran = new boolean[1];
        // If the group's server occupied the serial executor, this task would never run and the
        // wait would fail after WAIT.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> ran[0] = true);
        AppStarter.idleUntil(() -> ran[0], WAIT, "a background task while hosting");

        click(main, R.id.button_delete_group);
        // Deleting needs the confirmation dialog's positive answer.
        answer(R.id.dialog_button_positive);
        AppStarter.idleUntil(() -> shown(main, R.id.button_create_group), WAIT, "the group deleted");
        assertFalse(groups.isHostingService());
        assertFalse(AppStarter.app().getNetworkCommunicator().isServerRunning());
    }

    @Test
    public void wifiSettingsButtonsOpenTheSystemSettings() {
        MainActivity main = openNetworkScreen();
        click(main, R.id.image_button_wifi_settings);
        // The button opens the system Wi-Fi settings both before hosting and while a group is
        // hosted.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        createGroup(main, "Band");
        AppStarter.idleUntil(() -> shown(main, R.id.button_delete_group), WAIT, "the hosted group");
        click(main, R.id.image_button_wifi_settings);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void showsTheHostedGroupDroppedWhenWifiGoesOff() {
        MainActivity main = openNetworkScreen();
        createGroup(main, "Band");
        AppStarter.idleUntil(() -> shown(main, R.id.button_delete_group), WAIT, "the hosted group");

        main.getSystemService(WifiManager.class).setWifiEnabled(false);
        // The wait is for a dialog with an OK button, which tells the drop message apart from the
        // create dialog that was the latest before.
        AppStarter.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok) != null,
                WAIT, "the drop to be shown");
        assertEquals(main.getString(R.string.dialog_message_group_dropped),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_view_message)).getText());
        // By the time the message shows, the service is no longer hosted.
        assertFalse(AppStarter.app().getNetworkManager().isHostingService());

        answer(R.id.dialog_button_ok);
        AppStarter.idleUntil(() -> shown(main, R.id.button_create_group), WAIT, "the title page");
    }

    @Test
    public void findsSelectsJoinsAndLeavesAGroup() {
        MainActivity main = openNetworkScreen();
        App app = AppStarter.app();
        // Two peers advertise two groups under different names, so the list must show them as two
        // rows in this order.
        other = new OtherPhone(main, "Peer band");
        second = new OtherPhone(main, "Second band");
        // A rhythm playing here gives way to the group's on joining.
        app.getDj().playMetronome(0, 500_000_000L, 4, 0, null);
        // A local rhythm is started and confirmed playing first, so the join can be seen to stop
        // it.
        AppStarter.idleUntil(() -> app.getDj().isPlayerPlaying(), WAIT, "the metronome here");

        // Two phones' groups are two rows; joining the second reaches its host.
        joinGroup(main, 1);
        ListView list = main.findViewById(R.id.list_view_groups);
        assertEquals(2, list.getCount());
        assertEquals("Peer band", ((GroupManager.ServiceRecord) list.getItemAtPosition(0)).buddyName);
        assertEquals("Second band", ((GroupManager.ServiceRecord) list.getItemAtPosition(1)).buddyName);
        assertEquals(main.getString(R.string.hint_disjoin_from_group, "Second band"),
                text(main, R.id.text_view_disjoint_hint));
        assertTrue(app.getNetworkManager().isJoinedActive());
        // Asked to join again while joined, the manager refuses and keeps the joint.
        app.getNetworkManager().connectToSelectedGroup((success, skipped) -> { });
        assertTrue(app.getNetworkManager().isJoinedActive());
        // The communicator's group name turning to the second group's name shows that the
        // connection reached that peer's host.
        AppStarter.idleUntil(() -> "Second band".equals(app.getNetworkCommunicator().getGroupName()),
                WAIT, "the second group's host");
        AppStarter.idleUntil(() -> !app.getDj().isPlayerPlaying(), WAIT, "the metronome here to stop");

        click(main, R.id.button_disjoin);
        answer(R.id.dialog_button_positive);
        AppStarter.idleUntil(() -> shown(main, R.id.text_view_i_am_disjoined), WAIT, "leaving");
        // After leaving, the manager no longer reports a joint and the client is stopped.
        assertFalse(app.getNetworkManager().isJoinedToGroup());
        assertFalse(app.getNetworkCommunicator().isClientRunning());
    }

    /** A group whose host no longer takes connections is not joined. */
    @Test
    public void groupWhoseHostDoesNotAnswerIsNotJoined() {
        MainActivity main = openNetworkScreen();
        App app = AppStarter.app();
        other = new OtherPhone(main, "Peer band");
        // The host's server stops, while its group stays advertised.
        other.groups.serverStopOwned = true;
        // The peer's server is stopped while its group stays advertised, so the group is still
        // listed but nothing answers the join.
        other.communicator.stopServer();
        click(main, R.id.button_join_to_group);
        AppStarter.idleUntil(() -> shown(main, R.id.list_view_groups)
                && ((ListView) main.findViewById(R.id.list_view_groups)).getCount() > 0, WAIT, "the groups list");
        ((ListView) main.findViewById(R.id.list_view_groups)).performItemClick(null, 0, 0);
        AppStarter.idle(100);
        click(main, R.id.button_join);
        // A transaction id of -1 marks the join attempt as over; it must end without a joint or a
        // running client.
        AppStarter.idleUntil(() -> app.getNetworkManager().joinTransactionId == -1, WAIT, "the join to end");
        assertFalse(app.getNetworkManager().isJoinedToGroup());
        assertFalse(app.getNetworkCommunicator().isClientRunning());
    }

    @Test
    public void synchronisesTheClockWithTheHost() {
        MainActivity main = openNetworkScreen();
        App app = AppStarter.app();
        other = new OtherPhone(main, "Peer band");
        // The host's clock runs 3 000 000 000 ns (3 s) ahead, so synchronising must measure and
        // remove a 3 s offset, ending within 1 000 000 ns (1 ms).
        other.clock.addNanoTime(3_000_000_000L);

        joinFirstGroup(main);
        awaitSynchronized();
        long difference = other.clock.getNanoTime() - app.getTimeKeeper().getNanoTime();
        assertTrue("clocks differ by " + difference + " ns", Math.abs(difference) < 1_000_000L);
        // The preparations text must start with the fixed part of the time-difference string, got
        // by formatting it with an empty value and trimming it.
        assertTrue(text(main, R.id.text_view_client_preparations).startsWith(
                main.getString(R.string.time_diff, "").trim()));
    }

    @Test
    public void playsTheHostsRhythmInStepAndStopsWithIt() {
        MainActivity main = openNetworkScreen();
        DJ dj = AppStarter.app().getDj();
        other = new OtherPhone(main, "Peer band");
        joinFirstGroup(main);
        awaitSynchronized();

        other.dj.playMetronome(300_000_000L, 500_000_000L, 4, 0, null);
        // Once the host plays, this phone plays the group's rhythm with the same start time as the
        // host, which holds because the clocks were synchronised first.
        AppStarter.idleUntil(dj::isNetworkPlaying, WAIT, "the group's rhythm here");
        assertEquals(other.dj.getStartNanoTime(), dj.getStartNanoTime());
        ListView list = main.findViewById(R.id.list_view_groups);
        // The first row of the groups list must show the playing state text for the joined group.
        AppStarter.idleUntil(() -> main.getString(R.string.group_state_playing).equals(
                ((TextView) list.getChildAt(0).findViewById(R.id.text_view_group_item_state)).getText()),
                WAIT, "the group shown playing");

        other.dj.stopMetronome();
        AppStarter.idleUntil(() -> !dj.isNetworkPlaying(), WAIT, "the group's rhythm to stop here");
    }

    @Test
    public void adjustingTheJoinedGroupRestartsItsRhythmAndIsKeptForTheHost() {
        MainActivity main = openNetworkScreen();
        App app = AppStarter.app();
        DJ dj = app.getDj();
        other = new OtherPhone(main, "Peer band");
        joinFirstGroup(main);
        awaitSynchronized();
        other.dj.playMetronome(300_000_000L, 500_000_000L, 4, 0, null);
        AppStarter.idleUntil(dj::isNetworkPlaying, WAIT, "the group's rhythm here");
        Player player = dj.musicCenter.getPlayer(MusicCenter.SoundSource.PLAYER_N);
        // The player's current tape is kept so the test can see that the adjustment puts a new one
        // in its place.
        Tape before = player.tape;

        AppStarter.openScreen(main, Screener.ScreenName.ADJUST);
        click(main, R.id.button_plus_10_ms);
        // The plus-10 button sets a 10 000 000 ns (10 ms) adjustment; the rhythm restarts on a new
        // tape but keeps the host's start time.
        assertEquals(10_000_000L, dj.getLatencyAdjustment());
        assertTrue(dj.isNetworkPlaying());
        assertNotSame(before, player.tape);
        assertEquals(other.dj.getStartNanoTime(), dj.getStartNanoTime());

        // Leaving the screen leaves the group's rhythm playing.
        AppStarter.openScreen(main, Screener.ScreenName.NETWORK);
        assertTrue(dj.isNetworkPlaying());

        // The adjustment goes with the group: off when leaving it, back when joining it again.
        click(main, R.id.button_disjoin);
        answer(R.id.dialog_button_positive);
        AppStarter.idleUntil(() -> !app.getNetworkCommunicator().isClientRunning(), WAIT, "leaving");
        // Leaving the group clears the adjustment back to 0, and joining the same group again
        // restores 10 000 000 ns.
        assertEquals(0L, dj.getLatencyAdjustment());
        // After leaving, the groups list is shown again, so its first row can be selected without
        // pressing the find button.
        AppStarter.idleUntil(() -> shown(main, R.id.list_view_groups), WAIT, "the groups list");
        ((ListView) main.findViewById(R.id.list_view_groups)).performItemClick(null, 0, 0);
        AppStarter.idle(100);
        click(main, R.id.button_join);
        AppStarter.idleUntil(() -> dj.getLatencyAdjustment() == 10_000_000L, WAIT, "the adjustment back");
    }

    @Test
    public void showsTheGroupDroppedByItsHost() {
        MainActivity main = openNetworkScreen();
        other = new OtherPhone(main, "Peer band");
        joinFirstGroup(main);

        // The host deletes its group, and this phone shows the joint-dropped message with its
        // client already stopped.
        other.groups.deleteGroup((success, skipped) -> { });
        AppStarter.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok) != null,
                WAIT, "the drop to be shown");
        assertEquals(main.getString(R.string.dialog_message_joint_dropped),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_view_message)).getText());
        assertFalse(AppStarter.app().getNetworkCommunicator().isClientRunning());

        answer(R.id.dialog_button_ok);
        // Checked with no wait: the disjoined page shows as soon as OK is clicked.
        assertTrue(shown(main, R.id.text_view_i_am_disjoined));
    }

    @Test
    public void notificationDisjoinLeavesTheGroup() throws Exception {
        MainActivity main = openNetworkScreen();
        App app = AppStarter.app();
        other = new OtherPhone(main, "Peer band");
        joinFirstGroup(main);

        NotificationManager manager = main.getSystemService(NotificationManager.class);
        AppStarter.idleUntil(() -> shadowOf(manager).size() > 0, WAIT, "the joined notification");
        // The first notification that appears is taken as the joined notification, and sending its
        // first action's intent must make this phone leave the group.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertNotNull(notification.actions);
        notification.actions[0].actionIntent.send();
        AppStarter.idleUntil(() -> !app.getNetworkManager().isJoinedToGroup(), WAIT, "leaving");
        assertFalse(app.getNetworkCommunicator().isClientRunning());
        AppStarter.idleUntil(() -> shown(main, R.id.text_view_i_am_disjoined), WAIT, "the page to show it");
    }
}
