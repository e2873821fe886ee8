/*
 * STAND-IN for CommonsWare's cwac-wakeful AlarmReceiver (not served by Maven Central). Receives the
 * alarms scheduled by WakefulIntentService.scheduleAlarms, builds the AlarmListener named in the
 * "listener" extra with its no-arg constructor and asks it to send its wakeful work.
 */
package com.commonsware.cwac.wakeful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String name = intent.getStringExtra(WakefulIntentService.EXTRA_LISTENER);
        try {
            WakefulIntentService.AlarmListener listener =
                    (WakefulIntentService.AlarmListener) Class.forName(name).getDeclaredConstructor().newInstance();
            listener.sendWakefulWork(context);
        } catch (ReflectiveOperationException e) {
            // The name was written by scheduleAlarms from a real listener class, so this is a bug.
            throw new IllegalStateException("cannot create alarm listener " + name, e);
        }
    }
}
