/*
 * Keeps the queue of planned messages and the list already shown, and turns ready messages into
 * system notifications. The game queues messages with addMessage; SystemTimer's worker calls
 * process with the seconds passed, save writes the state to GamePreferences, and restore reloads
 * it when the service starts fresh. In stacking mode every message reuses one notification id and
 * the notification lists all pushed texts as an inbox; otherwise each message gets its own id.
 */
package com.ixterix.plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class NotificationCenter {

    private static final String MESSAGE_GROUP = "messages";
    private static final String CHANNEL_ID = "IxteRix.Mansion";
    private static final String CHANNEL_NAME = "Mansion";
    private static final String CHANNEL_DESCRIPTION = "Mansion. The Game Channel";

    private static final int LED_ON_TIME = 1000;
    private static final int LED_OFF_TIME = 3000;

    private static final long[] VIBRATION_PATTERN = new long[] {100, 100, 100, 100, 150};

    private static final int NOTIFICATION_COLOR = 0xFF37474F;
    private static final int DEFAULT_MESSAGE_ID = 1;
    /**
     * Planned messages in insertion order; process removes each one once it is shown.
     */
    private static ArrayList<Message> mFutureMessages = new ArrayList<>();
    /**
     * Messages shown since the last dismissal or clear; in stacking mode these are the inbox
     * lines.
     */
    private static ArrayList<Message> mPushedMessages = new ArrayList<>();

    private static final long NOTIFICATIONS_THRESHOLD = 5; // In seconds

    /**
     * Kept only in memory, so after a process restart the first notification always gets sound and
     * vibration.
     */
    private static Date mPreviousNotificationTime = null;
    /**
     * Id for the next notify call; reused while stacking so the notification is replaced,
     * incremented otherwise.
     */
    private static int mMessageID = DEFAULT_MESSAGE_ID;
    private static boolean mStackNotifications = true;
    private static boolean mIsEnabled = true;

    /**
     * Saves right away, so a queued message survives the process ending before the timer runs.
     */
    public synchronized static void addMessage(int waitTime, String text) {
        mFutureMessages.add(new Message(text, waitTime));
        save(UnityPlayer.currentActivity);
    }

    public synchronized static void clearAll(Context context) {
        mFutureMessages.clear();
        mPushedMessages.clear();
        mMessageID = DEFAULT_MESSAGE_ID;
        save(context);
    }

    public synchronized static void enableNotifications(boolean enabled) {
        mIsEnabled = enabled;
        GamePreferences.setNotificationsEnabled(UnityPlayer.currentActivity, enabled);
    }

    /**
     * Reads the stored preference, not mIsEnabled, so it reflects the last enableNotifications
     * call even before restore runs.
     */
    public static boolean isNotificationsEnabled() {
        return GamePreferences.getNotificationsEnabled(UnityPlayer.currentActivity);
    }

    public synchronized static void stackNotifications(boolean isStacking) {
        mStackNotifications = isStacking;
        GamePreferences.setStackingNotifications(UnityPlayer.currentActivity, mStackNotifications);
    }

    public synchronized static boolean isNotificationsStacked() {
        return GamePreferences.getNotificationStacking(UnityPlayer.currentActivity);
    }

    static synchronized void cancelAll(Context context) {
        getNotificationManager(context).cancelAll();
    }

    /**
     * Returns the first message in insertion order, or null when none is planned; nothing here
     * sorts the list, so SystemTimer's wait check looks only at that first entry.
     */
    static Message getNearestMessage() {
        return mFutureMessages.size() > 0 ? mFutureMessages.get(0) : null;
    }

    static synchronized void save(Context context) {
        GamePreferences.setPlannedNotificationMessages(context, mFutureMessages);
        GamePreferences.setNotificationMessageID(context, mMessageID);
        GamePreferences.setPushedMessages(context, mPushedMessages);
        GamePreferences.setStackingNotifications(context, mStackNotifications);
        GamePreferences.setNotificationsEnabled(context, mIsEnabled);
    }

    /**
     * Replaces the in-memory lists with new ones built from preferences, so any unsaved change
     * made in this process is lost.
     */
    static void restore(Context context) {
        mFutureMessages = GamePreferences.getPlannedNotificationMessages(context);
        mPushedMessages = GamePreferences.getPushedMessages(context);
        mMessageID = GamePreferences.getNotificationMessageID(context, DEFAULT_MESSAGE_ID);
        mStackNotifications = GamePreferences.getNotificationStacking(context);
        mIsEnabled = GamePreferences.getNotificationsEnabled(context);
    }

    /**
     * When disabled, nothing is posted and ready messages stay planned, so a later call after
     * re-enabling shows them.
     */
    static void process(float time, Context context) {
        if (!mIsEnabled) return;

        // Ready messages are collected into a separate list first, so removing from
        // mFutureMessages below does not disturb the iteration.
        ArrayList<Message> pushingMessages = getReadyMessages(time);
        for (Message message : pushingMessages) {
            mPushedMessages.add(message);
            // The message is added before the builder is made, because getMessageNotification
            // reads mPushedMessages for its text and inbox lines.
            Notification.Builder builder = getMessageNotification(context);
            getNotificationManager(context).notify(mMessageID, builder.build());
            // Without stacking, the list is emptied and the id advanced, so the next message gets
            // its own notification showing only that message.
            if (!mStackNotifications) {
                mPushedMessages.clear();
                mMessageID++;
            }
            mPreviousNotificationTime = new Date();
            mFutureMessages.remove(message);
        }
    }

    /**
     * Example: with wait times 30, 90 and 200 and time 95, the first two are returned in list
     * order.
     */
    private static ArrayList<Message> getReadyMessages(float time) {
        ArrayList<Message> messages = new ArrayList<>();
        for (Message message: mFutureMessages) {
            if (message.getWaitTime() <= time) {
                messages.add(message);
            }
        }
        return messages;
    }

    private static Notification.Builder getMessageNotification(Context context) {
        final Resources resources = context.getResources();
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                0,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
                0);

        final Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(context.getResources().getString(R.string.notification_header))
                .setDeleteIntent(DismissNotificationReceiver.createIntent(context))
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .setLights(Color.WHITE, LED_ON_TIME, LED_OFF_TIME)
                .setSmallIcon(R.drawable.ic_stat_mansionnotificationicon);

        // On Android O and later the notification is tied to this channel, whose settings give
        // lights and vibration there; the channel id is set only when the manager is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            /* Create or update. */
            final NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);

            channel.setDescription(CHANNEL_DESCRIPTION);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setShowBadge(true);
            channel.setLightColor(Color.WHITE);
            channel.setVibrationPattern(VIBRATION_PATTERN);

            final NotificationManager notificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                builder.setChannelId(CHANNEL_ID);
            }
        }

        // Sound and vibration play only if at least 5 seconds passed since the previous
        // notification: two messages posted in one process call give a sounding first and a silent
        // second, and with no previous time the value 6 forces sound.
        long delta = mPreviousNotificationTime != null ?
                TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - mPreviousNotificationTime.getTime())
                : NOTIFICATIONS_THRESHOLD + 1;
        if (delta >= NOTIFICATIONS_THRESHOLD) {
            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(defaultSoundUri);
            builder.setVibrate(VIBRATION_PATTERN);
        }

        if (mPushedMessages.size() > 0) {
            // Stacking needs API 20 grouping: the notification becomes a group summary with one
            // inbox line per pushed text and a summary showing their count; otherwise only the
            // first pushed text is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && mStackNotifications) {
                builder.setGroup(MESSAGE_GROUP);
                builder.setGroupSummary(true);
                Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
                inboxStyle.setSummaryText(String.format(resources.getString(R.string.notification_summary), mPushedMessages.size()));
                inboxStyle.setBigContentTitle(resources.getString(R.string.notification_big_content_title));
                for (Message message : mPushedMessages) {
                    inboxStyle.addLine(message.getText());
                }
                builder.setStyle(inboxStyle);
            } else {
                builder.setContentText(mPushedMessages.get(0).getText());
            }
        } else {
            builder.setContentText(resources.getText(R.string.notification_default_message));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(NOTIFICATION_COLOR);
        }
        return builder;
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Only the pushed list is written, so planned messages and the id stay as they are.
     */
    static void clearPushedMessages(Context context) {
        mPushedMessages.clear();
        GamePreferences.setPushedMessages(context, mPushedMessages);
    }
}
