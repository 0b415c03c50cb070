/*
 * Runs the plug-in end to end as a game would, with AndroidSystem doing the system's work. The
 * test sets an activity, starts consent loading with a callback that prints the outcome, and sets
 * stacking. It queues each message parsed from the "messages" property and starts SystemTimer. A
 * loop then runs once a second: it delivers started services, fires the armed alarm every sixtieth
 * second and prints every notification that is new or replaced. It stops after two idle seconds in
 * a row and prints the passed time.
 */
package com.ixterix.plugin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.ixterix.plugin.gdpr.ComplianceCenter;
import com.ixterix.plugin.gdpr.GdprCallback;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The start: plays the game's part as a Unity script does, while AndroidSystem plays Android's.
 * README.md gives the command and its settings: messages as wait-seconds:text pairs, stack and
 * publisher.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    @Test
    public void run() throws Exception {
        // Each comma-separated pair is wait-seconds:text, so the default queues "Hello" at 2 s and
        // "World" at 4 s; texts therefore cannot contain commas.
        String messages = System.getProperty("messages", "2:Hello,4:World");
        boolean stack = Boolean.parseBoolean(System.getProperty("stack", "true"));
        String publisher = System.getProperty("publisher", "pub-0000000000000000");

        // The game's part.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ComplianceCenter.initialize(new GdprCallback() {
            @Override
            public void onConsentLoadingSuccess(boolean isLegalConsentRequired) {
                System.out.println("Consent loaded, legal consent required: " + isLegalConsentRequired);
            }

            @Override
            public void onConsentLoadingFail() {
                System.out.println("Consent failed to load");
            }
        }, publisher);
        NotificationCenter.stackNotifications(stack);
        for (String pair : messages.split(",")) {
            // The limit of 2 keeps any later colons in the text, so "4:a:b" gives wait 4 and text
            // "a:b". A pair with no colon yields one part, and reading parts[1] then throws
            // ArrayIndexOutOfBoundsException.
            String[] parts = pair.split(":", 2);
            NotificationCenter.addMessage(Integer.parseInt(parts[0].trim()), parts[1]);
        }
        SystemTimer.start();

        // Android's part, once a second until no message is waiting.
        AndroidSystem android = new AndroidSystem();
        NotificationManager manager = (NotificationManager) UnityPlayer.currentActivity
                .getSystemService(Context.NOTIFICATION_SERVICE);
        HashMap<Integer, Notification> shown = new HashMap<>();
        // The loop ends only after two consecutive checks find no waiting message, so it runs at
        // least one more second after the queue first empties.
        for (int second = 1, idle = 0; idle < 2; second++) {
            android.deliverStartedServices();
            // Every sixtieth second the armed alarm is fired. Its false result, which means no
            // alarm is armed, is ignored.
            if (second % 60 == 0) android.fireAlarm();
            for (StatusBarNotification posted : manager.getActiveNotifications()) {
                // HashMap.put returns the previous value for the id, compared here by identity.
                // The notification prints on its first appearance, when the previous value is
                // null, and again whenever a different Notification object is posted under the
                // same id.
                if (shown.put(posted.getId(), posted.getNotification()) != posted.getNotification()) {
                    print(posted.getId(), posted.getNotification().extras);
                }
            }
            // Any waiting message resets the idle count to 0.
            idle = NotificationCenter.getNearestMessage() == null ? idle + 1 : 0;
            Thread.sleep(1000);
        }
        System.out.println("Passed time: " + SystemTimer.getPassedTime() + " s");
    }

    private static void print(int id, Bundle extras) {
        CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // A notification with text lines prints them as an array; otherwise it prints its single
        // text. The summary is appended only when its key is present.
        System.out.println("Notification " + id + ": " + extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + (lines != null ? Arrays.toString(lines) : extras.getCharSequence(Notification.EXTRA_TEXT))
                + (extras.containsKey(Notification.EXTRA_SUMMARY_TEXT)
                        ? " | " + extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT) : ""));
    }
}
