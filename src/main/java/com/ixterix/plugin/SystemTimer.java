/*
 * Runs the timer that counts game seconds and posts planned messages when their wait time is
 * reached. Commands arrive as start-service intents: start saves NotificationCenter and checks
 * messages, stop cancels notifications, clears the message queues and cancels the alarm, and wake,
 * sent by TimerAlarm, restores state and adds the time since the last alarm. Each check runs on
 * one background thread that sleeps up to 90 seconds toward the next message, and otherwise arms a
 * repeating alarm about once a minute.
 */
package com.ixterix.plugin;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SystemTimer extends Service {

    static final String COMMAND_TYPE = "command_type";
    static final String COMMAND_TYPE_START = "start";
    static final String COMMAND_TYPE_STOP = "stop";
    static final String COMMAND_TYPE_WAKE = "wake";

    /**
     * Alarm interval in milliseconds; two intervals, 120 seconds, is the largest gap a wake counts
     * as measured.
     */
    private static final int SLEEP_TIME = 60 * 1000;
    /**
     * Static, so it only guards repeated start calls within one process; stop clears it.
     */
    private static boolean mIsRunning = false;

    /**
     * A message due within this many seconds is waited for by sleeping the thread; a later one
     * waits for the alarm.
     */
    private static final int mAlarmWakeLockThreshold = 90;

    private PowerManager.WakeLock mWakeLock;
    private Thread mThread = new Thread();

    /**
     * Resets the count to zero, so wait times are measured from this call.
     */
    public static void start() {
        GamePreferences.setPassedTime(UnityPlayer.currentActivity, 0);
        start(UnityPlayer.currentActivity);
    }

    public static void start(Context context) {
        if (!mIsRunning) {
            mIsRunning = true;
            Intent intent = new Intent(context, SystemTimer.class);
            intent.putExtra(COMMAND_TYPE, COMMAND_TYPE_START);
            context.startService(intent);
        }
    }

    public static void stop() {
        mIsRunning = false;
        Intent intent = new Intent(UnityPlayer.currentActivity, SystemTimer.class);
        intent.putExtra(COMMAND_TYPE, COMMAND_TYPE_STOP);
        UnityPlayer.currentActivity.startService(intent);
    }

    public static int getPassedTime() {
        return GamePreferences.getPassedTime(UnityPlayer.currentActivity);
    }

    private int getServicePassedTime() {
        return GamePreferences.getPassedTime(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("WakelockTimeout")
    private synchronized void acquireWakeLock() {
        // Each command takes one count of the shared lock, and its worker gives that count back.
        // If acquiring fails, work continues without a lock.
        if (mWakeLock == null) {
            try {
                PowerManager powerManager = (PowerManager) getSystemService (Context.POWER_SERVICE);
                mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TimerWakeLock");
                mWakeLock.acquire();
            } catch (Exception e) {
                mWakeLock = null;
            }
        } else {
            mWakeLock.acquire();
        }
    }

    private synchronized void releaseWakeLock() {
        if(mWakeLock != null) {
            try {
                if(mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            // The field is dropped only after the last count is returned, so the next command
            // builds a fresh lock.
            if(!mWakeLock.isHeld()) {
                mWakeLock = null;
            }
        }
    }

    /**
     * A running worker is interrupted, which ends a sleep in checkMessages, so only the newest
     * command's worker keeps counting.
     */
    private void runOnBackgroundThread(Runnable runnable) {
        if(mThread.isAlive()) {
            mThread.interrupt();
        }
        mThread = new Thread(runnable);
        mThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY below makes the system restart the service with a null intent; state is
        // then reloaded from preferences and checking resumes from the stored count.
        if(intent == null) {
            // Service was restarted by the system
            Log.d("MANSION", "Service was restarted");
            NotificationCenter.restore(this);
            onStartAlarmCommand();

        } else {

            String commandType = intent.getStringExtra(COMMAND_TYPE);
            Log.d("MANSION", "onStartCommand: " + commandType);
            if(COMMAND_TYPE_START.equals(commandType)) {
                // Saving first persists the game's queued messages, so a later restart or wake can
                // restore them.
                NotificationCenter.save(this);
                onStartAlarmCommand();
            } else if(COMMAND_TYPE_STOP.equals(commandType)) {
                NotificationCenter.cancelAll(this);
                NotificationCenter.clearAll(this);
                onStopAlarmCommand();
            } else if(COMMAND_TYPE_WAKE.equals(commandType)) {
                // The wake may arrive in a fresh process, so state is reloaded before anything is
                // checked.
                NotificationCenter.restore(this);
                onWakeAlarmCommand();
            }
        }
        return START_STICKY;
    }

    private void onStartAlarmCommand() {
        acquireWakeLock();
        final int timePassed = getServicePassedTime();
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                try {
                    checkMessages(timePassed);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                releaseWakeLock();
            }
        });
    }

    private void onStopAlarmCommand() {
        stopAlarm();
    }

    private void onWakeAlarmCommand() {
        // The repeating alarm is cancelled here; checkMessages arms it again only while a message
        // is still planned.
        stopAlarm();
        Date previousAlarm = GamePreferences.getAlarmTime(this);
        // Matches one alarm interval when no alarm time is stored, or when the gap exceeds two
        // intervals.
        int passedFromSleep = 60; //It means that a minute passed
        // Example: an alarm stored 65 seconds ago gives passedFromSleep 65, while a gap of 300
        // seconds is at least 120, so only 60 is added.
        if(previousAlarm != null) {
            long delta = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - previousAlarm.getTime());
            if(delta < TimeUnit.MILLISECONDS.toSeconds(SLEEP_TIME * 2)) {
                passedFromSleep = (int)delta;
            }
        }
        Log.d("MANSION", "passedFromSleep: " + passedFromSleep);

        final int timePassed = getServicePassedTime() + passedFromSleep;
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                checkMessages(timePassed);
                // Releases the lock TimerAlarm took before sending the wake, once the check is
                // done.
                TimerAlarm.releaseLocking();
            }
        });
    }

    /**
     * Example: next message at 300 and timePassed 250 give waitingTime 50, so the thread sleeps 50
     * s, timePassed becomes 300 and process posts it; at waitingTime 200 the loop stops and an
     * alarm is armed.
     */
    private void checkMessages(int timePassed) {
        Message nextMessage = NotificationCenter.getNearestMessage();
        Log.d("MANSION", "timePassed: " + timePassed);
        GamePreferences.setPassedTime(this, timePassed);
        while (nextMessage != null) {
            Log.d("MANSION", "Next message: " + nextMessage.getText() + " with waiting time: " + nextMessage.getWaitTime());
            int waitingTime = nextMessage.getWaitTime() - timePassed;
            if(waitingTime <= mAlarmWakeLockThreshold) {
                try {
                    // A zero or negative wait means the message is already due, so it is processed
                    // without sleeping.
                    if(waitingTime > 0) {
                        Log.d("MANSION", "Sleep");
                        Thread.sleep(waitingTime * 1000);
                        timePassed += waitingTime;
                    }
                    Log.d("MANSION", "timePassed after sleep: " + timePassed);
                    NotificationCenter.process(timePassed, this);
                    NotificationCenter.save(this);
                    GamePreferences.setPassedTime(this, timePassed);
                    nextMessage = NotificationCenter.getNearestMessage();
                } catch (InterruptedException e) {
                    Log.d("MANSION", "Interrupted");
                    e.printStackTrace();
                    break;
                }
            } else {
                break;
            }
        }
        Log.d("MANSION", "timePassed all: " + timePassed);
        GamePreferences.setPassedTime(this, timePassed);
        if(nextMessage != null) {
            startAlarm();
        }
    }

    /**
     * Stores now as the alarm time, which the next wake subtracts to measure elapsed seconds.
     */
    private void startAlarm() {
        Log.d("MANSION", "start alarm");
        GamePreferences.setAlarmTime(this, new Date());
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, TimerAlarm.class);
        PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(this, 0,
                intent, 0);
        // Inexact repeating with elapsed-realtime wakeup: the first broadcast comes about 60 s
        // from now, then about every 60 s; stopAlarm cancels it by building a matching
        // PendingIntent.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + SLEEP_TIME,
                SLEEP_TIME, pendingAlarmIntent);
    }

    private void stopAlarm() {
        Log.d("MANSION", "stop alarm");
        Intent intent = new Intent(this, TimerAlarm.class);
        PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(this, 0,
                intent, 0);
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingAlarmIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * When the app's task is removed, the alarm is armed again and its stored time reset to now,
     * so wakes keep coming.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
        stopAlarm();
        startAlarm();
    }
}
