package com.ixterix.plugin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part that Robolectric leaves undone: it runs SystemTimer for each intent the
 * plug-in sends to it and fires the armed repeating alarm.
 */
public class AndroidSystem {

    private final ServiceController<SystemTimer> mTimer = Robolectric.buildService(SystemTimer.class).create();
    private int mStartId = 0;

    public SystemTimer getTimer() {
        return mTimer.get();
    }

    public void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            mTimer.withIntent(intent).startCommand(0, ++mStartId);
        }
    }

    /**
     * Sends the armed alarm's broadcast to TimerAlarm and runs the wake command it starts. Returns
     * false when no alarm is armed.
     */
    public boolean fireAlarm() throws PendingIntent.CanceledException {
        ShadowAlarmManager.ScheduledAlarm alarm = getArmedAlarm();
        if (alarm == null) return false;
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        deliverStartedServices();
        return true;
    }

    public ShadowAlarmManager.ScheduledAlarm getArmedAlarm() {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarmManager).peekNextScheduledAlarm();
    }
}
