/*
 * Reads and writes the plugin's persisted state in one private SharedPreferences file: timer
 * seconds, last alarm time, planned and pushed message lists, the notification id and two
 * switches. Message lists are flattened into '|'-separated strings, so texts must not contain '|'
 * or the parsed pairs shift. Every setter uses apply(), which updates the in-memory copy at once
 * and writes to disk in the background.
 */
package com.ixterix.plugin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;

class GamePreferences {

    private static final String PREFERENCES = "com.gravity-shot.preferences";
    private static final String PREFERENCES_FUTURE_MESSAGES = "future-messages";
    private static final String PREFERENCES_PUSHED_MESSAGES = "pushed-messages";
    private static final String PREFERENCES_NOTIFICATION_ID = "notification-id";
    private static final String PREFERENCES_NOTIFICATION_STACKING = "notification-stacking";
    private static final String PREFERENCES_ENABLE_NOTIFICATIONS = "enable-notifications";
    private static final String PREFERENCES_TIME_PASSED = "time-passed";
    private static final String PREFERENCES_TIME_ALARM = "time-alarm";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    static void setPassedTime(Context context, int time) {
        getPreferences(context).edit().putInt(PREFERENCES_TIME_PASSED, time).apply();
    }

    static int getPassedTime(Context context) {
        return getPreferences(context).getInt(PREFERENCES_TIME_PASSED, 0);
    }

    static void setAlarmTime(Context context, Date date) {
        getPreferences(context).edit().putLong(PREFERENCES_TIME_ALARM, date.getTime()).apply();
    }

    static Date getAlarmTime(Context context) {
        long time = getPreferences(context).getLong(PREFERENCES_TIME_ALARM, 0);
        // Zero marks a time that was never stored, so a missing alarm time comes back as null and
        // SystemTimer then counts one interval.
        return time != 0 ? new Date(time) : null;
    }

    /**
     * Each message becomes 'wait|text|', e.g. (30,'Hi') and (90,'Bye') give '30|Hi|90|Bye|'; an
     * empty list stores an empty string.
     */
    static void setPlannedNotificationMessages(Context context, ArrayList<Message> messages) {
        String value = "";
        for (Message message : messages) {
            value += message.getWaitTime() + "|" + message.getText() + "|";
        }
        getPreferences(context).edit().putString(PREFERENCES_FUTURE_MESSAGES, value).apply();
    }

    static ArrayList<Message> getPlannedNotificationMessages(Context context) {
        ArrayList<Message> messages = new ArrayList<>();
        String value = getPreferences(context).getString(PREFERENCES_FUTURE_MESSAGES, "");
        // split drops the trailing empty field, so '30|Hi|90|Bye|' yields four items read as pairs
        // at 0 and 2; an empty string yields one item and the loop never runs.
        String[] data = value.split("[|]");
        // Stopping at length - 1 skips a lone trailing item with no text, and a non-numeric time
        // is dropped by the catch below while later pairs still load.
        for (int i = 0; i < data.length - 1; i += 2) {
            try {
                int time = Integer.parseInt(data[i]);
                String text = data[i + 1];
                messages.add(new Message(text, time));
            } catch (RuntimeException e) {
                // Ignore wrong message
            }
        }
        return messages;
    }

    static void setPushedMessages(Context context, ArrayList<Message> messages) {
        String value = "";
        for (Message message : messages) {
            value += message.getText() + "|";
        }
        getPreferences(context).edit().putString(PREFERENCES_PUSHED_MESSAGES, value).apply();
    }

    static ArrayList<Message> getPushedMessages(Context context) {
        ArrayList<Message> messages = new ArrayList<>();
        String value = getPreferences(context).getString(PREFERENCES_PUSHED_MESSAGES, "");
        // Without the isEmpty check, splitting an empty string gives one empty item and would
        // create a blank message; wait times are not stored for pushed messages, so they come back
        // as 0.
        String[] data = value.isEmpty() ? new String[0] : value.split("[|]");
        for (int i = 0; i < data.length; i++) {
            try {
                String text = data[i];
                messages.add(new Message(text, 0));
            } catch (RuntimeException e) {
                // Ignore wrong message
            }
        }
        return messages;
    }

    static void setNotificationMessageID(Context context, int id) {
        getPreferences(context).edit().putInt(PREFERENCES_NOTIFICATION_ID, id).apply();
    }

    static int getNotificationMessageID(Context context, int defaultId) {
        return getPreferences(context).getInt(PREFERENCES_NOTIFICATION_ID, defaultId);
    }

    static void setStackingNotifications(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(PREFERENCES_NOTIFICATION_STACKING, enabled).apply();
    }

    static boolean getNotificationStacking(Context context) {
        // Stacking, and below it the enabled switch, default to true when never stored.
        return getPreferences(context).getBoolean(PREFERENCES_NOTIFICATION_STACKING, true);
    }

    static void setNotificationsEnabled(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(PREFERENCES_ENABLE_NOTIFICATIONS, enabled).apply();
    }

    static boolean getNotificationsEnabled(Context context) {
        return getPreferences(context).getBoolean(PREFERENCES_ENABLE_NOTIFICATIONS, true);
    }
}
