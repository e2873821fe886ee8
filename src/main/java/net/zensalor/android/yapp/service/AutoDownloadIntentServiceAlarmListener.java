package net.zensalor.android.yapp.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.util.Calendar;

import net.zensalor.android.yapp.YAPPApplication;

/**
 * Schedules the daily auto download alarm and, when it fires, sends AutoDownloadIntentService as
 * wakeful work.
 */
public class AutoDownloadIntentServiceAlarmListener implements WakefulIntentService.AlarmListener {

	/** Hour of day (0-23) to schedule at; -1 reads the stored schedule instead. */
	private int mForcedHour = -1;

	public void setForcedHour(int hour) {
		mForcedHour = hour;
	}

	@Override
	public void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context ctxt) {
		int hour = mForcedHour;
		if (hour < 0) {
			hour = Integer.valueOf(YAPPApplication.getInstance().getPrefs()
					.getString("autoDownloadEpisodesSchedule", "0"));
		}

		// The next time the clock shows that hour: later today, or else tomorrow.
		Calendar now = Calendar.getInstance();
		Calendar firstRun = (Calendar) now.clone();
		firstRun.set(Calendar.HOUR_OF_DAY, hour);
		firstRun.set(Calendar.MINUTE, 0);
		firstRun.set(Calendar.SECOND, 0);
		firstRun.set(Calendar.MILLISECOND, 0);
		if (!firstRun.after(now)) {
			firstRun.add(Calendar.DAY_OF_MONTH, 1);
		}

		mgr.setRepeating(AlarmManager.RTC_WAKEUP, firstRun.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
	}

	@Override
	public void sendWakefulWork(Context ctxt) {
		WakefulIntentService.sendWakefulWork(ctxt, AutoDownloadIntentService.class);
	}
}
