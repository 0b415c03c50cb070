/*
 * Receiver set as the delete intent of game notifications: createIntent wraps a broadcast to this
 * class with a dismiss extra, and onReceive empties NotificationCenter's pushed-message list, both
 * in memory and in preferences.
 */
package com.ixterix.plugin;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DismissNotificationReceiver extends BroadcastReceiver {

    private static final String INTENT_ACTION = "dismiss-receiver-action";
    private static final String INTENT_ACTION_DISMISS = "dismiss";

    public static PendingIntent createIntent(Context context) {
        Intent dismiss = new Intent(context, DismissNotificationReceiver.class);
        dismiss.putExtra(INTENT_ACTION, INTENT_ACTION_DISMISS);
        return PendingIntent.getBroadcast(context, 0, dismiss, 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Clearing the list makes the next stacked notification start a new inbox instead of
        // listing dismissed texts again.
        if (intent != null && intent.getStringExtra(INTENT_ACTION).equals(INTENT_ACTION_DISMISS)) {
            NotificationCenter.clearPushedMessages(context);
        }
    }
}
