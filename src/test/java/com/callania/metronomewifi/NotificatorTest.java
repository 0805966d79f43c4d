/*
 * Checks the ongoing notification and its channels. The first test starts the metronome through
 * the skin's callback, waits for the one notification, and checks its title, its channel, and its
 * Stop action. It then toggles the Settings switch and finally presses Stop, which must remove the
 * notification and leave no tick source. The second test shows that the two channels appear only
 * once the app starts, and that a later locale change renames them in place.
 */
package com.callania.metronomewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The ongoing notification that the app shows while it plays. */
@RunWith(RobolectricTestRunner.class)
public class NotificatorTest {
    /**
     * Channel ids as the notification manager stores them; the channel names are looked up through
     * these ids.
     */
    private static final String OUTGOING = "metronome_wifi_channel_outgoing_rhythm";
    private static final String INCOMING = "metronome_wifi_channel_incoming_rhythm";

    /**
     * The order matters: the settings switch is toggled while the Stop action is still held, so
     * the action is proved to survive hiding and showing the notification.
     */
    @Test
    public void stopButtonOfThePlayingNotificationStopsTheMetronome() throws PendingIntent.CanceledException {
        AppStarter.startMain();
        App app = AppStarter.app();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        // What the metronome's mechanics ask when the pendulum is set swinging: 120 beats a minute.
        app.getMetronomeSkin().callback.startMetronoming(250_000_000L, 500_000_000L, 4, 4, null);
        // Starting the metronome posts the notification asynchronously, so the test idles until
        // exactly one notification is present rather than checking at once.
        AppStarter.idleUntil(() -> notifications.size() == 1, 20_000, "the notification");
        assertEquals(TickDescription.TickSource.METRONOME, app.getTickDescription().getSource());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notif_with_button_title_play),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notif_channel_outgoing_rhythm_name),
                manager.getNotificationChannel(notification.getChannelId()).getName());
        // The first action is the only one the test uses and must be Stop; its PendingIntent is
        // sent later, after the notification has been hidden and shown again.
        Notification.Action stop = notification.actions[0];
        assertEquals(app.getString(R.string.notif_button_title_stop), stop.title.toString());

        // The Settings switch hides it while it plays, and shows it again.
        app.getAppSettings().setShowNotifications(false);
        // No idling is needed between the setting and the count, so turning the setting off
        // removes the notification synchronously, and turning it back on reposts it the same way.
        assertEquals(0, notifications.size());
        app.getAppSettings().setShowNotifications(true);
        assertEquals(1, notifications.size());

        // Sending the action's PendingIntent is what a tap on Stop does; the metronome then stops
        // and the notification goes, which takes some idling.
        stop.actionIntent.send();
        AppStarter.idleUntil(() -> notifications.size() == 0, 20_000, "the notification to go");
        assertEquals(TickDescription.TickSource.NONE, app.getTickDescription().getSource());
    }

    /** The app makes the channels when it starts its services (the splash's LAUNCHING stage). */
    @Test
    public void localeChangeRenamesTheChannels() {
        App app = AppStarter.app();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A locale change before the app has started must create no channels; the count of zero
        // checks that the receiver does not make them on its own.
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        AppStarter.idle(50);
        assertEquals(0, manager.getNotificationChannels().size());
        // Starting the app creates both channels, so their English names can be read by id.
        app.start();
        assertEquals("Playing rhythm", name(manager, OUTGOING));
        assertEquals("Group rhythm", name(manager, INCOMING));

        // Switching the resource qualifiers to Russian and then broadcasting the change makes the
        // app rename the channels from the Russian strings.
        RuntimeEnvironment.setQualifiers("ru");
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        AppStarter.idle(100);
        assertEquals("Воспроизведение ритма", name(manager, OUTGOING));
        assertEquals("Ритм группы", name(manager, INCOMING));
        // There are still two channels, so the rename reuses the same ids instead of adding new
        // channels.
        assertEquals(2, manager.getNotificationChannels().size());
    }

    /**
     * Reads a channel's displayed name by its id, as the manager holds it.
     */
    private static CharSequence name(NotificationManager manager, String channel) {
        return manager.getNotificationChannel(channel).getName();
    }
}
