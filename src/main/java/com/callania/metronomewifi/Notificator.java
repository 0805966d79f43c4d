/*
 * Keeps one system notification in step with the app's playback state and turns taps on it into
 * playback commands. A tick listener maps the current scope and source of TickDescription to a
 * NotificationType through resolveType. When the type changes, it cancels the old notification by
 * its id and posts the one for the new type. Each notification carries a broadcast PendingIntent,
 * and the receiver checks its action and origin token before stopping the metronome or editor
 * rhythm through DJ, or leaving the group through GroupManager. Nothing happens until register is
 * called; static helpers manage Android O channels.
 */
package com.callania.metronomewifi;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Notification.BigTextStyle;
import android.app.Notification.Builder;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.support.annotation.RequiresApi;

import com.callania.metronomewifi.TickDescription.TickListener;
import com.callania.metronomewifi.TickDescription.TickScope;
import com.callania.metronomewifi.TickDescription.TickSource;
import com.callania.metronomewifi.metronome.MetronomeSkin;
import com.callania.metronomewifi.utils.Sys;

import java.security.SecureRandom;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.GroupManager;
import unnamed.GroupManager.OperationCallback;

/**
 * An instance holds the displayed type as state; the builders choose between a button variant and
 * a tap-only variant, then between three builder paths by API level.
 */
public class Notificator
{
    // CONSTRUCTORS
    
    public Notificator(
        Context context,
        TickDescription tickDescription,
        GroupManager group,
        DJ dj,
        MetronomeSkin metronomeSkin)
    {
        mContext = context;
        mManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mTickDescription = tickDescription;
        mGroup = group;
        mDj = dj;
        mMetronomeSkin = metronomeSkin;
        // Notifications with an action button are not used on MIUI.
        mIsNotMiui = !Sys.isMIUI();
        // Starts with no notification recorded, so the first tick that resolves to any other type
        // posts one.
        mNotificationType = NotificationType.NONE;
        mTickTime = 0;
        mNotificationsEnabled = true;
        mDisjoinListener = null;
        // Runs on every tick but does work only when the resolved type differs from the one last
        // handled, so steady playback does not repost the notification on each beat.
        mTickListener = new TickListener()
        {
            @Override
            public void onTick()
            {
                TickScope scope = mTickDescription.getScope();
                TickSource source = mTickDescription.getSource();
                NotificationType scheduledType = resolveType(scope, source);
                if (scheduledType == mNotificationType)
                {
                    return;
                }
                // Must run before mNotificationType is reassigned, because cancelNotification
                // inside it looks up the id of the still-recorded old type. For example, going
                // from PLAYING_RHYTHM_FROM_METRONOME to BROADCASTING_RHYTHM_FROM_METRONOME cancels
                // id 1614671 and then posts 1614672. Assigning first would cancel 1614672 and
                // leave 1614671 showing.
                updateNotification(scheduledType);
                // Updated even when notifications are disabled, where updateNotification does
                // nothing, so setNotificationsEnabled(true) can later post the type that matches
                // current playback.
                mNotificationType = scheduledType;
                mScheduledType = scheduledType;
                mTimestamp = mTickTime;
            }
        };
        // Handles the broadcasts sent by the notification's content intent or action button;
        // register() attaches it with INTENT_FILTER.
        mStopReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                // An intent without an action matches no case, and a switch on a null String would
                // throw a NullPointerException, so it is dropped here.
                if (action == null)
                {
                    return;
                }
                // Acts only on intents whose origin extra equals this process's ORIGIN_TOKEN,
                // which createActionIntent puts on every intent this class sends; an intent
                // without the extra is ignored.
                if (!ORIGIN_TOKEN.equals(intent.getStringExtra(EXTRA_ORIGIN)))
                {
                    return;
                }
                switch (action)
                {
                    case ACTION_STOP_METRONOME: {
                        mDj.stopMetronome();
                        // The skin is updated as well as the DJ when the metronome is stopped from
                        // the notification.
                        mMetronomeSkin.setMechanicsQuite();
                        break;
                    }
                    
                    // Only the editor rhythm is stopped; the skin is left as it is.
                    case ACTION_STOP_EDITOR: {
                        mDj.stopEditorRhythm();
                        break;
                    }
                    
                    case ACTION_DISJOIN_FROM_GROUP: {
                        // The listener is told before leaveGroup starts, so it hears of the
                        // disjoin whatever the outcome of the call.
                        fireDisjoinInit();
                        // The callback ignores both the success and skipped flags, so this
                        // receiver does not react to the result of leaving.
                        mGroup.leaveGroup(new OperationCallback()
                        {
                            @Override
                            public void onResult(boolean successful, boolean skipped)
                            {
                                // nothing
                            }
                        });
                        break;
                    }
                }
            }
        };
        // Together with mLock, this flag makes register and unregister attach and detach the
        // receiver and tick listener at most once each.
        mRegistered = false;
        mLock = new ReentrantLock();
    }
    
    
    // PUBLIC METHODS
    
    public void setDisjoinListener(DisjoinListener listener)
    {
        // Holds a single listener; a later call replaces the earlier one.
        mDisjoinListener = listener;
    }
    
    public void removeDisjoinListener(DisjoinListener listener)
    {
        // Reference comparison: only the listener currently held is cleared, so removing one that
        // was already replaced leaves the newer listener in place.
        if (listener == mDisjoinListener)
        {
            mDisjoinListener = null;
        }
    }
    
    public void setNotificationsEnabled(boolean enabled)
    {
        // Turning notifications off cancels the shown one but keeps mNotificationType, so ticks
        // keep tracking state while nothing is displayed and turning them on again reposts the
        // matching type.
        mNotificationsEnabled = enabled;
        if (enabled)
        {
            NotificationType type = mNotificationType;
            if (type != NotificationType.NONE)
            {
                showNotification(type);
            }
        }
        else
        {
            cancelNotification();
        }
    }
    
    /**
     * Idempotent under mLock: a second call while registered does nothing, so the receiver and
     * listener are never registered twice.
     */
    public void register()
    {
        Lock lock = mLock;
        lock.lock();
        try
        {
            if (!mRegistered)
            {
                // The receiver is attached before the tick listener, so any notification posted by
                // the first tick already has a receiver for its taps.
                mContext.registerReceiver(mStopReceiver, INTENT_FILTER);
                mTickDescription.addListener(mTickListener);
                mRegistered = true;
            }
        }
        finally
        {
            lock.unlock();
        }
    }
    
    /**
     * Also idempotent; the flag keeps unregisterReceiver from being called for a receiver that is
     * not registered, which Android rejects with an IllegalArgumentException. A notification
     * already shown stays up; cancelNotification or cancelAllNotifications removes it.
     */
    public void unregister()
    {
        Lock lock = mLock;
        lock.lock();
        try
        {
            if (mRegistered)
            {
                // Detached in the reverse order of register(), so no new notification is posted
                // after the receiver that would handle its taps is gone.
                mTickDescription.removeListener(mTickListener);
                mContext.unregisterReceiver(mStopReceiver);
                mRegistered = false;
            }
        }
        finally
        {
            lock.unlock();
        }
    }
    
    /**
     * Static, so it works without an instance or its recorded type: it cancels all six ids,
     * whichever of them, if any, is shown.
     */
    public static void cancelAllNotifications(Context context)
    {
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NotificatorVars.NOTIF_ID_PLAY);
        manager.cancel(NotificatorVars.NOTIF_ID_PLAY_AND_BROADCAST);
        manager.cancel(NotificatorVars.NOTIF_ID_EDITOR_PLAY);
        manager.cancel(NotificatorVars.NOTIF_ID_EDITOR_BROADCAST);
        manager.cancel(NotificatorVars.NOTIF_ID_JOIN);
        manager.cancel(NotificatorVars.NOTIF_ID_JOINED);
    }
    
    /**
     * Creates both channels this class posts to. From Android O, the channel rather than the
     * builder carries importance, sound, vibration and lights (see createChannel), and calling
     * this again for existing ids keeps any settings the user changed.
     */
    @RequiresApi(api = VERSION_CODES.O)
    public static void createChannels(Context context)
    {
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String outgoingChannelName =
            context.getString(R.string.notif_channel_outgoing_rhythm_name);
        String outgoingChannelDescription =
            context.getString(R.string.notif_channel_outgoing_rhythm_desc);
        String incomingChannelName =
            context.getString(R.string.notif_channel_incoming_rhythm_name);
        String incomingChannelDescription =
            context.getString(R.string.notif_channel_incoming_rhythm_desc);
        NotificationChannel outgoingChannel =
            createChannel(
                CHANNEL_ID_OUTGOING_RHYTHM,
                outgoingChannelName,
                outgoingChannelDescription);
        NotificationChannel incomingChannel =
            createChannel(
                CHANNEL_ID_INCOMING_RHYTHM,
                incomingChannelName,
                incomingChannelDescription);
        manager.createNotificationChannel(outgoingChannel);
        manager.createNotificationChannel(incomingChannel);
    }
    
    /**
     * Refreshes channel names and descriptions from string resources; a channel that does not
     * exist yet is skipped rather than created.
     */
    @RequiresApi(api = VERSION_CODES.O)
    public static void updateChannelNames(Context context)
    {
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String outgoingChannelName =
            context.getString(R.string.notif_channel_outgoing_rhythm_name);
        String outgoingChannelDescription =
            context.getString(R.string.notif_channel_outgoing_rhythm_desc);
        String incomingChannelName =
            context.getString(R.string.notif_channel_incoming_rhythm_name);
        String incomingChannelDescription =
            context.getString(R.string.notif_channel_incoming_rhythm_desc);
        NotificationChannel outgoingChannel =
            manager.getNotificationChannel(CHANNEL_ID_OUTGOING_RHYTHM);
        if (outgoingChannel != null)
        {
            outgoingChannel.setName(outgoingChannelName);
            outgoingChannel.setDescription(outgoingChannelDescription);
            // Changes take effect only after the channel is submitted again.
            manager.createNotificationChannel(outgoingChannel);
        }
        NotificationChannel incomingChannel =
            manager.getNotificationChannel(CHANNEL_ID_INCOMING_RHYTHM);
        if (incomingChannel != null)
        {
            incomingChannel.setName(incomingChannelName);
            incomingChannel.setDescription(incomingChannelDescription);
            manager.createNotificationChannel(incomingChannel);
        }
    }
    
    /**
     * Deletes only the ids in CHANNEL_IDS, which are neither CHANNEL_ID_OUTGOING_RHYTHM nor
     * CHANNEL_ID_INCOMING_RHYTHM, so the two channels createChannels makes are left alone.
     */
    @RequiresApi(api = VERSION_CODES.O)
    public static void deleteChannels(Context context)
    {
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String id : CHANNEL_IDS) {
            manager.deleteNotificationChannel(id);
        }
    }
    
    /**
     * True only when both channels exist and each reports the id it was looked up by; the result
     * is false as soon as one check fails.
     */
    @RequiresApi(api = VERSION_CODES.O)
    public static boolean areChannelsCreated(Context context)
    {
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel outgoingChannel =
            manager.getNotificationChannel(CHANNEL_ID_OUTGOING_RHYTHM);
        if (outgoingChannel == null)
        {
            return false;
        }
        if (!CHANNEL_ID_OUTGOING_RHYTHM.equals(outgoingChannel.getId()))
        {
            return false;
        }
        NotificationChannel incomingChannel =
            manager.getNotificationChannel(CHANNEL_ID_INCOMING_RHYTHM);
        if (incomingChannel == null)
        {
            return false;
        }
        if (!CHANNEL_ID_INCOMING_RHYTHM.equals(incomingChannel.getId()))
        {
            return false;
        }
        return true;
    }
    
    
    // HELPER METHODS
    
    public final void fireDisjoinInit()
    {
        // Reads the field once into a local, so the null check and the call use the same listener
        // even if another thread clears it in between.
        DisjoinListener listener = mDisjoinListener;
        if (listener != null)
        {
            listener.onDisjoinInit();
        }
    }
    
    /**
     * Maps six scope and source pairs to a type. Any other pair, such as SOLO with NETWORK,
     * COLLECTIVE_CLIENT with METRONOME, or a null argument, falls through to NONE, which removes
     * the notification.
     */
    public final NotificationType resolveType(TickScope scope, TickSource source)
    {
        if (scope == TickScope.SOLO)
        {
            if (source == TickSource.METRONOME)
            {
                return NotificationType.PLAYING_RHYTHM_FROM_METRONOME;
            }
            else if (source == TickSource.EDITOR)
            {
                return NotificationType.PLAYING_RHYTHM_FROM_EDITOR;
            }
        }
        else if (scope == TickScope.COLLECTIVE_SERVER)
        {
            if (source == TickSource.METRONOME)
            {
                return NotificationType.BROADCASTING_RHYTHM_FROM_METRONOME;
            }
            else if (source == TickSource.EDITOR)
            {
                return NotificationType.BROADCASTING_RHYTHM_FROM_EDITOR;
            }
        }
        else if (scope == TickScope.COLLECTIVE_CLIENT)
        {
            // A client joined to a group gets a notification even while nothing plays, so leaving
            // the group stays reachable from it.
            if (source == TickSource.NONE)
            {
                return NotificationType.STOPPED_JOINT;
            }
            else if (source == TickSource.NETWORK)
            {
                return NotificationType.PLAYING_JOINT;
            }
        }
        return NotificationType.NONE;
    }
    
    public final void updateNotification(NotificationType scheduledType)
    {
        // When disabled this does nothing, leaving whatever setNotificationsEnabled(false) already
        // cancelled.
        if (mNotificationsEnabled)
        {
            cancelNotification();
            // Switching to NONE only cancels.
            if (scheduledType != NotificationType.NONE)
            {
                showNotification(scheduledType);
            }
        }
    }
    
    /**
     * Each type has its own fixed id, so a type change posts a different notification rather than
     * updating the same one.
     */
    public final int getNotificationId(NotificationType type)
    {
        switch (type)
        {
            // Play from metronome
            case PLAYING_RHYTHM_FROM_METRONOME: {
                return NotificatorVars.NOTIF_ID_PLAY;
            }
            
            // Play and broadcast from metronome
            case BROADCASTING_RHYTHM_FROM_METRONOME: {
                return NotificatorVars.NOTIF_ID_PLAY_AND_BROADCAST;
            }
            
            // Play from editor
            case PLAYING_RHYTHM_FROM_EDITOR: {
                return NotificatorVars.NOTIF_ID_EDITOR_PLAY;
            }
            
            // Play and broadcast from editor
            case BROADCASTING_RHYTHM_FROM_EDITOR: {
                return NotificatorVars.NOTIF_ID_EDITOR_BROADCAST;
            }
            
            // Paused join
            case STOPPED_JOINT: {
                return NotificatorVars.NOTIF_ID_JOIN;
            }
            
            // Play and join
            case PLAYING_JOINT: {
                return NotificatorVars.NOTIF_ID_JOINED;
            }
        }
        // Reached only for NONE; 0 means no notification, and cancelNotification and
        // showNotification skip it.
        return 0;
    }
    
    /**
     * Uses the recorded type, so it must be called before mNotificationType changes; with NONE
     * recorded there is nothing to cancel.
     */
    public final void cancelNotification()
    {
        int id = getNotificationId(mNotificationType);
        if (id != 0)
        {
            mManager.cancel(id);
        }
    }
    
    public final void showNotification(NotificationType type)
    {
        // mIsNotMiui is passed as the small flag. Off MIUI the variant with an action button is
        // built; on MIUI the variant is built where tapping the notification body sends the
        // action.
        Notification notification = buildNotificationForType(type, mIsNotMiui);
        if (notification != null)
        {
            int id = getNotificationId(type);
            if (id != 0)
            {
                // Calling notify with an id already shown replaces that notification in place.
                mManager.notify(id, notification);
            }
        }
    }
    
    public final Notification buildNotificationForType(NotificationType type, boolean small)
    {
        // Returns null for NONE, which showNotification checks for before posting.
        switch (type)
        {
            // Play rhythm from metronome.
            case PLAYING_RHYTHM_FROM_METRONOME: {
                return buildPlayMetronomeNotification(small);
            }
            
            // Play rhythm and broadcast it from metronome.
            case BROADCASTING_RHYTHM_FROM_METRONOME: {
                return buildBroadcastMetronomeNotification(small);
            }
            
            // Play rhythm from editor.
            case PLAYING_RHYTHM_FROM_EDITOR: {
                return buildPlayEditorNotification(small);
            }
            
            // Play rhythm and broadcast it from editor.
            case BROADCASTING_RHYTHM_FROM_EDITOR: {
                return buildBroadcastEditorNotification(small);
            }
            
            // Join without play.
            case STOPPED_JOINT: {
                return buildStoppedJointNotification(small);
            }
            
            // Join and play.
            case PLAYING_JOINT: {
                return buildPlayingJointNotification(small);
            }
            
            default: {
                return null;
            }
        }
    }
    
    // Play rhythm from metronome.
    public final Notification buildPlayMetronomeNotification(boolean small)
    {
        // small picks the button variant, whose title and text come from the notif_with_button
        // strings and whose stop button sends the action. Otherwise the action becomes the content
        // intent, so tapping the notification itself stops playback.
        String channelId = CHANNEL_ID_OUTGOING_RHYTHM;
        String action = ACTION_STOP_METRONOME;
        if (small)
        {
            String notifTitle = mContext.getString(R.string.notif_with_button_title_play);
            int notifIcon = R.drawable.ic_metronome_waveless_white;
            String notifText =
                mContext.getString(R.string.notif_with_button_text_playing_rhythm_from_metronome);
            String notifButtonTitle = mContext.getString(R.string.notif_button_title_stop);
            int notifButtonIcon = R.drawable.button_stop_small;
            return buildIntentActionNotification(
                channelId,
                action,
                notifTitle,
                notifIcon,
                notifText,
                notifButtonTitle,
                notifButtonIcon);
        }
        else
        {
            String notifTitle = mContext.getString(R.string.notif_title_play);
            int notifIcon = R.drawable.ic_metronome_waveless_white;
            String notifText =
                mContext.getString(R.string.notif_text_stop_metronome);
            return buildIntentNotification(
                channelId,
                action,
                notifTitle,
                notifIcon,
                notifText);
        }
    }

    // Play rhythm and broadcast it from metronome.
    public final Notification buildBroadcastMetronomeNotification(boolean small)
    {
        // Same layout as buildPlayMetronomeNotification but with broadcast titles and the
        // ic_metronome_white icon; the button or tap sends the same ACTION_STOP_METRONOME.
        String channelId = CHANNEL_ID_OUTGOING_RHYTHM;
        String action = ACTION_STOP_METRONOME;
        if (small)
        {
            String notifTitle = mContext.getString(R.string.notif_with_button_title_play_and_broadcast);
            int notifIcon = R.drawable.ic_metronome_white;
            String notifText =
                mContext.getString(R.string.notif_with_button_text_broadcasting_rhythm_from_metronome);
            String notifButtonTitle = mContext.getString(R.string.notif_button_title_stop);
            int notifButtonIcon = R.drawable.button_stop_small;
            return buildIntentActionNotification(
                channelId,
                action,
                notifTitle,
                notifIcon,
                notifText,
                notifButtonTitle,
                notifButtonIcon);
        }
        else
        {
            String notifTitle = mContext.getString(R.string.notif_title_play_and_broadcast);
            int notifIcon = R.drawable.ic_metronome_white;
            String notifText =
                mContext.getString(R.string.notif_text_stop_metronome);
            return buildIntentNotification(
                channelId,
                action,
                notifTitle,
                notifIcon,
                notifText);
        }
    }
    
    // Play rhythm from editor.
    public final Notification buildPlayEditorNotification(boolean small)
    {
        // Editor counterpart: sends ACTION_STOP_EDITOR, which the receiver routes to
        // stopEditorRhythm.
        String channelId = CHANNEL_ID_OUTGOING_RHYTHM;
        String action = ACTION_STOP_EDITOR;
        if (small)
        {
            String notifTitle = mContext.getString(R.string.notif_with_button_title_play);
            int notifIcon = R.drawable.ic_metronome_waveless_white;
            String notifText = mContext.getString(R.string.notif_with_button_text_playing_rhythm_from_editor);
            String notifButtonTitle = mContext.getString(R.string.notif_button_title_stop);
            int notifButtonIcon = R.drawable.button_stop_small;
            return buildIntentActionNotification(
                channelId,
                action,
                notifTitle,
                notifIcon,
                notifText,
                notifButtonTitle,
                notifButtonIcon);
        }
        else
        {
            String notifTitle = mContext.getString(R.string.notif_title_play);
            int notifIcon = R.drawable.ic_metronome_waveless_white;
            String notifText = mContext.getString(R.string.notif_text_stop_rhythm_from_editor);
            return buildIntentNotification(
                channelId,
                action,
                notifTitle,
                notifIcon,
                notifText);
        }
    }
    
    // Play rhythm and broadcast it from editor.
    public final Notification buildBroadcastEditorNotification(boolean small)
    {
        // Shares the editor stop action with buildPlayEditorNotification; only the titles and icon
        // differ.
        String channelId = CHANNEL_ID_OUTGOING_RHYTHM;
        String action = ACTION_STOP_EDITOR;
        if (small)
        {
            String notifTitle = mContext.getString(R.string.notif_with_button_title_play_and_broadcast);
            int notifIcon = R.drawable.ic_metronome_white;
            String notifText = mContext.getString(R.string.notif_with_button_text_broadcasting_rhythm_from_editor);
            String notifButtonTitle = mContext.getString(R.string.notif_button_title_stop);
            int notifButtonIcon = R.drawable.button_stop_small;
            return buildIntentActionNotification(
                channelId,
                action,
                notifTitle,
                notifIcon,
                notifText,
                notifButtonTitle,
                notifButtonIcon);
        }
        else
        {
            String notifTitle = mContext.getString(R.string.notif_title_play_and_broadcast);
            int notifIcon = R.drawable.ic_metronome_white;
            String notifText = mContext.getString(R.string.notif_text_stop_rhythm_from_editor);
            return buildIntentNotification(
                channelId,
                    action,
                notifTitle,
                notifIcon,
                notifText);
        }
    }
    
    // Join without play.
    public final Notification buildStoppedJointNotification(boolean small)
    {
        // Posts on the incoming channel and sends ACTION_DISJOIN_FROM_GROUP. The joined group's
        // name is read at build time as the format argument of the text, so a later name change
        // shows only when the notification is rebuilt on a type change or re-enable.
        String channelId = CHANNEL_ID_INCOMING_RHYTHM;
        String action = ACTION_DISJOIN_FROM_GROUP;
        String groupName = mGroup.getJoinedGroupName();
        if (small)
        {
            String notifTitle = mContext.getString(R.string.notif_with_button_title_joint);
            int notifIcon = R.drawable.ic_metronome_stroked_white;
            String notifText = mContext.getString(R.string.notif_with_button_text_joined_to_group, groupName);
            String notifButtonTitle = mContext.getString(R.string.notif_button_title_disjoin);
            int notifButtonIcon = R.drawable.button_disjoin_small;
            return buildIntentActionNotification(
                channelId,
                action,
                notifTitle,
                notifIcon,
                notifText,
                notifButtonTitle,
                notifButtonIcon);
        }
        else
        {
            String notifTitle = mContext.getString(R.string.notif_title_joint);
            int notifIcon = R.drawable.ic_metronome_stroked_white;
            String notifText = mContext.getString(R.string.notif_text_disjoin_from_group, groupName);
            return buildIntentNotification(
                channelId,
                action,
                notifTitle,
                notifIcon,
                notifText);
        }
    }

    // Join and play.
    public final Notification buildPlayingJointNotification(boolean small)
    {
        // Differs from the stopped variant only in icon and texts; both the tap and the button
        // leave the group.
        String channelId = CHANNEL_ID_INCOMING_RHYTHM;
        String action = ACTION_DISJOIN_FROM_GROUP;
        String groupName = mGroup.getJoinedGroupName();
        if (small)
        {
            String notifTitle = mContext.getString(R.string.notif_with_button_title_joint);
            int notifIcon = R.drawable.ic_metronome_white;
            String notifText = mContext.getString(R.string.notif_with_button_text_playing_rhythm_from_group, groupName);
            String notifButtonTitle = mContext.getString(R.string.notif_button_title_disjoin);
            int notifButtonIcon = R.drawable.button_disjoin_small;
            return buildIntentActionNotification(
                channelId,
                action,
                notifTitle,
                notifIcon,
                notifText,
                notifButtonTitle,
                notifButtonIcon);
        }
        else
        {
            String notifTitle = mContext.getString(R.string.notif_title_joint_and_play);
            int notifIcon = R.drawable.ic_metronome_white;
            String notifText = mContext.getString(R.string.notif_text_disjoin_from_group, groupName);
            return buildIntentNotification(
                channelId,
                action,
                notifTitle,
                notifIcon,
                notifText);
        }
    }
    
    public final Notification buildIntentNotification(
        String channelId,
        String action,
        String notifTitle,
        int notifIcon,
        String notifText)
    {
        Intent intent = createActionIntent(action);
        // Request code 0 with FLAG_UPDATE_CURRENT: PendingIntents are matched by action, package
        // and similar fields but not by extras. Each of the three actions therefore gets its own
        // PendingIntent, and a repeat build refreshes its extras instead of creating another.
        PendingIntent pendingIntent =
            PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return buildChannelNotificationByApi(
            channelId,
            notifTitle,
            notifIcon,
            notifText,
            pendingIntent);
    }
    
    public final Notification buildIntentActionNotification(
        String channelId,
        String action,
        String notifTitle,
        int notifIcon,
        String notifText,
        String notifButtonTitle,
        int notifButtonIcon)
    {
        // Same intent setup as buildIntentNotification, but the PendingIntent goes only to the
        // action button: none of the action builders set a content intent, so tapping the body
        // sends nothing.
        Intent intent = createActionIntent(action);
        PendingIntent pendingIntent =
            PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return buildNotificationByApi(
            channelId,
            notifTitle,
            notifIcon,
            notifText,
            notifButtonTitle,
            notifButtonIcon,
            pendingIntent);
    }
    
    private Intent createActionIntent(String action)
    {
        Intent intent = new Intent(action);
        // The explicit package keeps the broadcast inside this app, and the origin extra is what
        // the receiver's token check looks for.
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_ORIGIN, ORIGIN_TOKEN);
        return intent;
    }
    
    /**
     * Chooses by the running API level. O and later need the channel id, API 20 (KITKAT_WATCH) up
     * to O uses the legacy builder, and anything older uses the simple builder; channelId is
     * unused below O.
     */
    @SuppressLint("ObsoleteSdkInt")
    public final Notification buildChannelNotificationByApi(
        String channelId,
        String notifTitle,
        int notifIcon,
        String notifText,
        PendingIntent pendingIntent)
    {
        if (VERSION.SDK_INT >= VERSION_CODES.O)
        {
            return buildChannelNotification(
                channelId,
                notifTitle,
                notifIcon,
                notifText,
                pendingIntent);
        }
        if (VERSION.SDK_INT >= VERSION_CODES.KITKAT_WATCH)
        {
            return buildLegacyNotification(
                notifTitle,
                notifIcon,
                notifText,
                pendingIntent);
        }
        return buildSimpleNotification(
            notifTitle,
            notifIcon,
            notifText,
            pendingIntent);
    }
    
    /**
     * Same API split for the button variant; below API 20 the button is added with the int-icon
     * addAction overload, because Notification.Action.Builder exists only from API 20.
     */
    @SuppressLint("ObsoleteSdkInt")
    public final Notification buildNotificationByApi(
        String channelId,
        String notifTitle,
        int notifIcon,
        String notifText,
        String actionTitle,
        int actionIcon,
        PendingIntent pendingIntent)
    {
        if (VERSION.SDK_INT >= VERSION_CODES.O)
        {
            return buildChannelActionNotification(
                channelId,
                notifTitle,
                notifIcon,
                notifText,
                actionTitle,
                actionIcon,
                pendingIntent);
        }
        if (VERSION.SDK_INT >= VERSION_CODES.KITKAT_WATCH)
        {
            return buildLegacyActionNotification(
                notifTitle,
                notifIcon,
                notifText,
                actionTitle,
                actionIcon,
                pendingIntent);
        }
        return buildActionNotification(
            notifTitle,
            notifIcon,
            notifText,
            actionTitle,
            actionIcon,
            pendingIntent);
    }
    
    /**
     * Before O, notifications carry their own alerting: maximum priority, with sound, vibration
     * and lights all off. setUsesChronometer shows time elapsed since the builder was created, so
     * the clock restarts on every type change.
     */
    public final Notification buildSimpleNotification(
        String notifTitle,
        int notifIcon,
        String notifText,
        PendingIntent pendingIntent)
    {
        Builder builder = new Builder(mContext)
            .setSmallIcon(notifIcon)
            .setContentTitle(notifTitle)
            .setContentText(notifText)
            .setContentIntent(pendingIntent)
            .setUsesChronometer(true)
            .setPriority(Notification.PRIORITY_MAX)
            .setSound(null)
            .setVibrate(null)
            .setLights(0, 0, 0);
        return builder.build();
    }
    
    public final Notification buildActionNotification(
        String notifTitle,
        int notifIcon,
        String notifText,
        String actionTitle,
        int actionIcon,
        PendingIntent pendingIntent)
    {
        Builder builder = new Builder(mContext)
            .setSmallIcon(notifIcon)
            .setContentTitle(notifTitle)
            .setContentText(notifText)
            .setStyle(new BigTextStyle().bigText(notifText))
            .addAction(actionIcon, actionTitle, pendingIntent)
            .setUsesChronometer(true)
            .setPriority(Notification.PRIORITY_MAX)
            .setSound(null)
            .setVibrate(null)
            .setLights(0, 0, 0);
        return builder.build();
    }
    
    /**
     * Builds the same notification as buildSimpleNotification; this is the path taken from API 20
     * up to O.
     */
    @RequiresApi(api = VERSION_CODES.KITKAT_WATCH)
    public final Notification buildLegacyNotification(
        String notifTitle,
        int notifIcon,
        String notifText,
        PendingIntent pendingIntent)
    {
        Builder builder = new Builder(mContext)
            .setSmallIcon(notifIcon)
            .setContentTitle(notifTitle)
            .setContentText(notifText)
            .setContentIntent(pendingIntent)
            .setUsesChronometer(true)
            .setPriority(Notification.PRIORITY_MAX)
            .setSound(null)
            .setVibrate(null)
            .setLights(0, 0, 0);
        return builder.build();
    }
    
    @RequiresApi(api = VERSION_CODES.KITKAT_WATCH)
    public final Notification buildLegacyActionNotification(
        String notifTitle,
        int notifIcon,
        String notifText,
        String actionTitle,
        int actionIcon,
        PendingIntent pendingIntent)
    {
        // Action object form of the button, available from API 20.
        Notification.Action action = new Notification.Action.Builder(actionIcon, actionTitle, pendingIntent).build();
        Builder builder = new Builder(mContext)
            .setSmallIcon(notifIcon)
            .setContentTitle(notifTitle)
            .setContentText(notifText)
            .setStyle(new BigTextStyle().bigText(notifText))
            .addAction(action)
            .setUsesChronometer(true)
            .setPriority(Notification.PRIORITY_MAX)
            .setSound(null)
            .setVibrate(null)
            .setLights(0, 0, 0);
        return builder.build();
    }
    
    /**
     * No priority, sound, vibration or lights here: from O these come from the channel named by
     * channelId and set up in createChannel. A notification posted to a channel that does not
     * exist is not shown.
     */
    @RequiresApi(api = VERSION_CODES.O)
    public final Notification buildChannelNotification(
        String channelId,
        String notifTitle,
        int notifIcon,
        String notifText,
        PendingIntent pendingIntent)
    {
        Notification.Builder builder = new Notification.Builder(mContext, channelId)
            .setSmallIcon(notifIcon)
            .setContentTitle(notifTitle)
            .setContentText(notifText)
            .setContentIntent(pendingIntent)
            .setUsesChronometer(true);
        return builder.build();
    }
    
    @RequiresApi(api = VERSION_CODES.O)
    public final Notification buildChannelActionNotification(
        String channelId,
        String notifTitle,
        int notifIcon,
        String notifText,
        String actionTitle,
        int actionIcon,
        PendingIntent pendingIntent)
    {
        // Channel counterpart of buildLegacyActionNotification: the same button and expanded text,
        // with alerting taken from the channel.
        Notification.Action action = new Notification.Action.Builder(actionIcon, actionTitle, pendingIntent).build();
        Notification.Builder builder = new Notification.Builder(mContext, channelId)
            .setSmallIcon(notifIcon)
            .setContentTitle(notifTitle)
            .setContentText(notifText)
            .setStyle(new Notification.BigTextStyle().bigText(notifText))
            .addAction(action)
            .setUsesChronometer(true);
        return builder.build();
    }
    
    @RequiresApi(api = VERSION_CODES.O)
    public static NotificationChannel createChannel(String id, String name, String description)
    {
        // High importance, with vibration, lights and sound switched off below; these channel
        // settings replace the per-notification priority and alerting used before O.
        NotificationChannel channel = new NotificationChannel(
            id,
            name,
            NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(description);
        channel.enableVibration(false);
        channel.setVibrationPattern(new long[]{ 0 });
        channel.enableLights(false);
        channel.setSound(null, null);
        return channel;
    }
    
    
    // CONSTANTS
    
    public static final IntentFilter INTENT_FILTER = new IntentFilter();
    
    /**
     * The three actions the receiver handles; the static block adds all of them to INTENT_FILTER,
     * and createActionIntent sets one on each intent.
     */
    private static final String ACTION_STOP_METRONOME = "com.example.action.stop_met";
    
    private static final String ACTION_STOP_EDITOR = "com.example.action.stop_ed";
    
    private static final String ACTION_DISJOIN_FROM_GROUP = "com.example.action.disjoin";
    
    private static final String EXTRA_ORIGIN = "com.example.extra.origin";
    
    /**
     * Random per class load, so a new process gets a new token, and PendingIntents built in an
     * earlier process no longer pass the receiver's check.
     */
    private static final String ORIGIN_TOKEN = Long.toHexString(new SecureRandom().nextLong());
    
    /**
     * Channel ids used for posting: outgoing for playing or broadcasting, incoming for
     * joined-group notifications.
     */
    private static final String CHANNEL_ID_OUTGOING_RHYTHM = "metronome_wifi_channel_outgoing_rhythm";
    
    private static final String CHANNEL_ID_INCOMING_RHYTHM = "metronome_wifi_channel_incoming_rhythm";
    
    // Ids of channels that are deleted by deleteChannels().
    public static final String[] CHANNEL_IDS = new String[]
        {
            "metronome_wifi_channel_play_and_broadcast",
            "metronome_wifi_channel_joint"
        };
    
    
    /**
     * Ids for the six notification kinds; getNotificationId maps each type to one, and
     * cancelAllNotifications cancels all of them.
     */
    private static class NotificatorVars
    {
        // The notification id for play from metronome.
        private static final int NOTIF_ID_PLAY = 1614671;
        
        // The notification id for play and broadcast from metronome.
        private static final int NOTIF_ID_PLAY_AND_BROADCAST = 1614672;
        
        // The notification id for playing from the editor.
        private static final int NOTIF_ID_EDITOR_PLAY = 1614681;
        
        // The notification id for broadcasting from the editor.
        private static final int NOTIF_ID_EDITOR_BROADCAST = 1614682;
        
        // The notification id for join.
        private static final int NOTIF_ID_JOIN = 1614693;
        
        // The notification id for join and play.
        private static final int NOTIF_ID_JOINED = 1614694;
    }
    
    
    // NOTIFICATION TYPES
    
    public enum NotificationType
    {
        // Play rhythm from metronome.
        PLAYING_RHYTHM_FROM_METRONOME,
        
        // Play rhythm and broadcast it from metronome.
        BROADCASTING_RHYTHM_FROM_METRONOME,
        
        // Play rhythm from editor.
        PLAYING_RHYTHM_FROM_EDITOR,
        
        // Play rhythm and broadcast it from editor.
        BROADCASTING_RHYTHM_FROM_EDITOR,
        
        // Join.
        STOPPED_JOINT,
        
        // Join and play.
        PLAYING_JOINT,
        
        // None (absent notification)
        NONE
    }
    
    
    // PUBLIC TYPES
    
    public interface DisjoinListener
    {
        /**
         * Called from fireDisjoinInit when the disjoin action arrives, before leaveGroup runs.
         */
        void onDisjoinInit();
    }
    
    
    // INITIALIZER
    
    static
    {
        // Runs when the class loads, so the filter is complete before any register() call passes
        // it to registerReceiver.
        INTENT_FILTER.addAction(ACTION_STOP_METRONOME);
        INTENT_FILTER.addAction(ACTION_STOP_EDITOR);
        INTENT_FILTER.addAction(ACTION_DISJOIN_FROM_GROUP);
    }
    
    
    // FIELDS
    
    public final Context mContext;
    
    /**
     * Fetched once in the constructor and used for every notify and cancel made by an instance.
     */
    public final NotificationManager mManager;
    
    public final TickDescription mTickDescription;
    
    public final GroupManager mGroup;
    
    public final DJ mDj;
    
    public final MetronomeSkin mMetronomeSkin;
    
    /**
     * Created in the constructor; register adds it to mTickDescription and unregister removes it.
     */
    public final TickListener mTickListener;
    
    public final BroadcastReceiver mStopReceiver;
    
    /**
     * True unless Sys.isMIUI() reported MIUI; used as the small flag of buildNotificationForType.
     */
    public final boolean mIsNotMiui;
    
    /**
     * Serializes register and unregister.
     */
    public final Lock mLock;
    
    /**
     * Type last resolved by the tick listener, NONE until then; cancelNotification derives the id
     * to cancel from it.
     */
    public NotificationType mNotificationType;
    
    public long mTickTime;
    
    public boolean mNotificationsEnabled;
    
    public DisjoinListener mDisjoinListener;
    
    public NotificationType mScheduledType;
    
    public long mTimestamp;
    
    /**
     * Read and written under mLock; true between a register and the next unregister.
     */
    public volatile boolean mRegistered;
}
