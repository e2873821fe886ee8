/*
 * STAND-IN for CommonsWare's cwac-wakeful WakefulIntentService, which is not served by Maven
 * Central. A small working replacement with the members YAPP uses: a partial wake lock is taken in
 * sendWakefulWork before the service is started and released once doWakefulWork has run, and alarms
 * are scheduled and cancelled through an AlarmListener, firing AlarmReceiver.
 */
package com.commonsware.cwac.wakeful;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {
    static final String EXTRA_LISTENER = "listener";
    private static final String LOCK_NAME = "com.commonsware.cwac.wakeful.WakefulIntentService";

    private static PowerManager.WakeLock sLock;

    public interface AlarmListener {
        void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context ctxt);

        void sendWakefulWork(Context ctxt);
    }

    public WakefulIntentService(String name) {
        super(name);
    }

    protected abstract void doWakefulWork(Intent intent);

    private static synchronized PowerManager.WakeLock getLock(Context ctxt) {
        if (sLock == null) {
            PowerManager mgr = (PowerManager) ctxt.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            sLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
            // One acquire per sendWakefulWork, one release per handled intent.
            sLock.setReferenceCounted(true);
        }
        return sLock;
    }

    public static void sendWakefulWork(Context ctxt, Intent intent) {
        getLock(ctxt).acquire();
        ctxt.startService(intent);
    }

    public static void sendWakefulWork(Context ctxt, Class<?> clsService) {
        sendWakefulWork(ctxt, new Intent(ctxt, clsService));
    }

    public static void scheduleAlarms(AlarmListener listener, Context ctxt, boolean force) {
        Intent intent = alarmIntent(ctxt, listener.getClass().getName());
        if (!force && PendingIntent.getBroadcast(ctxt, 0, intent, PendingIntent.FLAG_NO_CREATE) != null) {
            return;
        }
        PendingIntent pi = PendingIntent.getBroadcast(ctxt, 0, intent, 0);
        AlarmManager mgr = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
        listener.scheduleAlarms(mgr, pi, ctxt);
    }

    public static void cancelAlarms(Context ctxt) {
        // Extras do not take part in PendingIntent matching, so no listener name is needed here.
        PendingIntent pi = PendingIntent.getBroadcast(ctxt, 0, alarmIntent(ctxt, null), 0);
        AlarmManager mgr = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(pi);
        pi.cancel();
    }

    private static Intent alarmIntent(Context ctxt, String listenerClassName) {
        Intent intent = new Intent(ctxt, AlarmReceiver.class);
        intent.putExtra(EXTRA_LISTENER, listenerClassName);
        return intent;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            PowerManager.WakeLock lock = getLock(this);
            // A service started directly, without sendWakefulWork, has no acquire to balance.
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }
}
