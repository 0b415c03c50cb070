/*
 * Tests the plug-in's notification scheduling. setUp gives each test a fresh activity as
 * UnityPlayer.currentActivity and reloads NotificationCenter's settings from preferences. It then
 * stops the timer so that state left by an earlier test is cleared. Tests queue messages and start
 * SystemTimer through AndroidSystem, which runs each service intent on the timer. Because the
 * timer's worker posts from another thread, results are polled with await for up to five seconds.
 * Alarm tests move the stored alarm time back and fire the armed alarm by hand, then check the
 * posted notifications, the wake lock and the passed time.
 */
package com.ixterix.plugin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    private Activity mActivity;
    private NotificationManager mManager;
    private AndroidSystem mAndroid;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = mActivity;
        mManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        mAndroid = new AndroidSystem();
        // Static state outlives the test before: read the settings back from fresh preferences.
        NotificationCenter.restore(mActivity);
        // stopTimer also delivers the stop intent. stopClearsEverythingAndStartWorksAgain shows
        // that this empties the notifications, the queue and the armed alarm.
        stopTimer();
    }

    @Test
    public void timedMessagesStackInOneNotification() throws Exception {
        // Registering a launcher activity lets the content intent resolve to it, which the
        // assertion on contentIntent checks.
        ComponentName launcher = new ComponentName(mActivity, Activity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        NotificationCenter.addMessage(0, "First");
        NotificationCenter.addMessage(1, "Second");
        startTimer();

        // "Second" is due one second after "First", so id 1 is first seen with one line and the
        // summary "1 new messages". The same id is then updated to two lines and "2 new messages".
        awaitLines(1, "First");
        assertEquals("1 new messages", notification(1).extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        awaitLines(1, "First", "Second");
        Notification notification = notification(1);
        assertEquals(1, mManager.getActiveNotifications().length);
        assertEquals("2 new messages", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals(mActivity.getString(R.string.notification_header),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(NotificationCenter.isNotificationsStacked());
        assertEquals(launcher, shadowOf(notification.contentIntent).getSavedIntent().getComponent());
        assertEquals(DismissNotificationReceiver.class.getName(),
                shadowOf(notification.deleteIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void separateNotificationsTakeTheNextId() throws Exception {
        // With stacking off, each message gets its own id: A gets 1 and B gets 2. Each uses single
        // text rather than text lines.
        NotificationCenter.stackNotifications(false);
        assertFalse(NotificationCenter.isNotificationsStacked());
        NotificationCenter.addMessage(0, "A");
        NotificationCenter.addMessage(0, "B");
        startTimer();

        await(() -> notification(2) != null);
        assertEquals("A", notification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("B", notification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(notification(1).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        // Posted in the same check as A, so B plays no sound or vibration.
        assertNull(notification(2).vibrate);
    }

    @Test
    public void disabledNotificationsStayQueuedUntilEnabled() throws Exception {
        NotificationCenter.enableNotifications(false);
        assertFalse(NotificationCenter.isNotificationsEnabled());
        NotificationCenter.addMessage(0, "Held");
        startTimer();

        // The fixed 300 ms gives the worker time to run. Nothing must be posted, and the message
        // must still be the nearest one in the queue.
        Thread.sleep(300);
        assertEquals(0, mManager.getActiveNotifications().length);
        assertEquals("Held", NotificationCenter.getNearestMessage().getText());

        NotificationCenter.enableNotifications(true);
        assertTrue(NotificationCenter.isNotificationsEnabled());
        awaitLines(1, "Held");
    }

    @Test
    public void alarmPostsLongWaitsAndRearmsWhileMessagesRemain() throws Exception {
        NotificationCenter.addMessage(100, "Later");
        NotificationCenter.addMessage(200, "Much later");
        startTimer();
        await(() -> mAndroid.getArmedAlarm() != null);
        assertEquals(0, SystemTimer.getPassedTime());

        // Moving the alarm time back 99 s lets the fired wake command reach the message due at 100
        // s. The test then expects "Later" to be posted and the passed time to be 100.
        GamePreferences.setAlarmTime(mActivity, new Date(System.currentTimeMillis() - 99_000));
        assertTrue(mAndroid.fireAlarm());
        // The wake lock is taken when the alarm fires and must be held until the worker finishes,
        // as the wait at 263 checks.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        awaitLines(1, "Later");
        await(() -> !lock.isHeld());
        assertEquals(100, SystemTimer.getPassedTime());
        // "Much later" is still queued, so the alarm is armed again. Moving the time back another
        // 100 s brings it within reach, and it stacks under "Later".
        await(() -> mAndroid.getArmedAlarm() != null);

        // The wake command restores the pushed texts from preferences, which must keep "Later".
        GamePreferences.setAlarmTime(mActivity, new Date(System.currentTimeMillis() - 100_000));
        assertTrue(mAndroid.fireAlarm());
        awaitLines(1, "Later", "Much later");
        awaitTimerIdle();
        // With the queue empty, no alarm is left armed.
        assertNull(mAndroid.getArmedAlarm());
    }

    @Test
    public void stopClearsEverythingAndStartWorksAgain() throws Exception {
        NotificationCenter.addMessage(0, "Shown");
        NotificationCenter.addMessage(100, "Queued");
        startTimer();
        awaitLines(1, "Shown");
        await(() -> mAndroid.getArmedAlarm() != null);

        stopTimer();
        assertEquals(0, mManager.getActiveNotifications().length);
        assertNull(NotificationCenter.getNearestMessage());
        assertNull(mAndroid.getArmedAlarm());

        NotificationCenter.addMessage(0, "Again");
        startTimer();
        awaitLines(1, "Again");
    }

    @Test
    public void startResetsPassedTimeAndStartWithContextContinuesIt() throws Exception {
        NotificationCenter.addMessage(1, "Tick");
        startTimer();
        awaitLines(1, "Tick");
        awaitTimerIdle();
        assertEquals(1, SystemTimer.getPassedTime());

        stopTimer();
        NotificationCenter.addMessage(2, "Tock");
        // Unlike start(), start(context) continues the passed time. The test expects 2 after
        // "Tock" here, while after the plain start at 311 it expects 0. Its intent still has to be
        // delivered by hand.
        SystemTimer.start(mActivity);
        mAndroid.deliverStartedServices();
        awaitLines(1, "Tock");
        awaitTimerIdle();
        assertEquals(2, SystemTimer.getPassedTime());

        stopTimer();
        NotificationCenter.addMessage(0, "Again");
        startTimer();
        awaitLines(1, "Again");
        assertEquals(0, SystemTimer.getPassedTime());
    }

    @Test
    public void restartedCheckKeepsTheWakeLockAfterTheOldWorkerEnds() throws Exception {
        // "Old" is still waiting when the timer is stopped, so its worker is interrupted while a
        // new worker starts for "New".
        NotificationCenter.addMessage(5, "Old");
        startTimer();
        Thread.sleep(300);
        stopTimer();
        NotificationCenter.addMessage(2, "New");
        startTimer();

        // The interrupted worker arms the alarm for its message, then gives back its lock.
        await(() -> mAndroid.getArmedAlarm() != null);
        Thread.sleep(200);
        // The old worker has armed the alarm and given back its lock by now, but the newest lock,
        // owned by the restarted worker, must still be held.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        awaitLines(1, "New");
        awaitTimerIdle();
    }

    @Test
    public void stickyRestartRestoresStateAndTaskRemovalRearmsAlarm() throws Exception {
        // What a process that died left in preferences.
        GamePreferences.setPlannedNotificationMessages(mActivity,
                new ArrayList<>(Collections.singletonList(new Message("Restored", 0))));
        GamePreferences.setPushedMessages(mActivity,
                new ArrayList<>(Collections.singletonList(new Message("Earlier", 0))));
        GamePreferences.setNotificationMessageID(mActivity, 5);

        // A null intent with start id 1 acts like a sticky restart. The timer restores the queue,
        // the pushed texts and the id 5 from preferences, and stacks "Restored" after "Earlier".
        mAndroid.getTimer().onStartCommand(null, 0, 1);
        awaitLines(5, "Earlier", "Restored");

        mAndroid.getTimer().onTaskRemoved(null);
        assertNotNull(mAndroid.getArmedAlarm());
    }

    @Test
    public void dismissClearsPushedTexts() throws Exception {
        NotificationCenter.addMessage(0, "Old");
        NotificationCenter.addMessage(1, "New");
        startTimer();
        awaitLines(1, "Old");

        // The delete intent is a broadcast, and idling the main looper runs it. Afterwards "New"
        // shows alone with "1 new messages", because the dismissal cleared the pushed texts.
        notification(1).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        awaitLines(1, "New");
        assertEquals("1 new messages", notification(1).extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }

    /**
     * Each of startTimer and stopTimer sends a service intent, which has to be delivered so that
     * SystemTimer runs the command.
     */
    private void startTimer() {
        SystemTimer.start();
        mAndroid.deliverStartedServices();
    }

    private void stopTimer() {
        SystemTimer.stop();
        mAndroid.deliverStartedServices();
    }

    /**
     * The worker writes the passed time once more after its last post, then releases its wake lock.
     */
    private static void awaitTimerIdle() throws Exception {
        // Only the most recent wake lock is checked, so this waits for the latest worker.
        await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private Notification notification(int id) {
        return shadowOf(mManager).getNotification(id);
    }

    /**
     * This matches only when id has text lines equal to lines, in the same order. It never matches
     * a missing notification or one that shows a single text.
     */
    private void awaitLines(int id, String... lines) throws Exception {
        await(() -> {
            Notification notification = notification(id);
            if (notification == null) return false;
            CharSequence[] shown = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            return shown != null && Arrays.equals(lines, Arrays.stream(shown).map(CharSequence::toString).toArray());
        });
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // The condition is polled every 20 ms. After 5 s the assertion fails with "Timed out".
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("Timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
