/*
 * Broadcast receiver for SystemTimer's repeating alarm: it takes a partial wake lock and sends the
 * service a wake command, and SystemTimer's wake worker calls releaseLocking when its check ends.
 */
package com.ixterix.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class TimerAlarm extends BroadcastReceiver {

    private static PowerManager.WakeLock mWakeLock;

    @Override
    public void onReceive(Context context, Intent intent) {
        wakeServiceAndLock(context);
    }

    public static void wakeServiceAndLock(Context context) {
        // A lock left from an earlier wake is released first, so the static field holds at most
        // one lock.
        releaseLocking();
        try {
            PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK , "AlarmWakeLock");
            mWakeLock.acquire();
            Intent service = new Intent(context, SystemTimer.class);
            service.putExtra(SystemTimer.COMMAND_TYPE, SystemTimer.COMMAND_TYPE_WAKE);
            context.startService(service);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void releaseLocking() {
        if(mWakeLock != null) {
            try {
                if(mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            // Cleared even if release threw, so the next wake creates a new lock.
            mWakeLock = null;
        }
    }
}
