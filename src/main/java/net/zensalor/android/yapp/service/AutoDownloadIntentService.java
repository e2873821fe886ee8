/*
 * Runs as wakeful work and checks free space before anything else. Then, for each podcast row with
 * subscribed and auto_update both set to 1, it calls PodcastRefreshUtil.processPodcast first and
 * queries episodes afterwards, so episodes found by that refresh can be picked. At most one
 * episode per podcast is enqueued in each run.
 */
package net.zensalor.android.yapp.service;

import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.util.Locale;

import net.zensalor.android.yapp.YAPPApplication;
import net.zensalor.android.yapp.provider.PodcastContract;
import net.zensalor.android.yapp.util.EpisodeDownloaderUtil;
import net.zensalor.android.yapp.util.LogWrap;

/**
 * Refreshes each subscribed podcast with auto download on and enqueues its newest episode that is
 * neither downloaded nor downloading. Downloads nothing when the download folder's free space is
 * below the "autoDownloadEpisodesFreeSpace" limit (MB), and says so in a notification.
 */
public class AutoDownloadIntentService extends WakefulIntentService {
	private static final String TAG = "AutoDownloadIntentService";
	private static final int NOTIFICATION_ID_LOW_SPACE = 2;

	public AutoDownloadIntentService() {
		super("AutoDownloadIntentService");
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		// The preference is stored as a string of megabytes. With the default "100" and 80 MB
		// usable, 80 < 100, so the run is skipped.
		long freeSpaceLimitMB = Long.parseLong(YAPPApplication.getInstance().getPrefs()
				.getString("autoDownloadEpisodesFreeSpace", "100"));
		// Integer division rounds down: 157286400 bytes is 150 MB, and 1572863 bytes is only 1 MB.
		long freeSpaceMB = getExternalFilesDir(null).getUsableSpace() / (1024 * 1024);

		if (freeSpaceMB < freeSpaceLimitMB) {
			LogWrap.l(TAG, "Free space " + freeSpaceMB + " MB is below " + freeSpaceLimitMB + " MB.");
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(NOTIFICATION_ID_LOW_SPACE, EpisodeDownloaderUtil.buildDownloadFailedNotification(this,
					"Auto download skipped",
					String.format(Locale.US, "Only %d MB free, below the %d MB limit.", freeSpaceMB, freeSpaceLimitMB)));
			return;
		}

		Cursor podcasts = getContentResolver().query(PodcastContract.Podcasts.CONTENT_URI,
				new String[] { "feed_url" }, "subscribed=? AND auto_update=?", new String[] { "1", "1" }, null);
		while (podcasts.moveToNext()) {
			String feedUrl = podcasts.getString(0);
			PodcastRefreshUtil.processPodcast(this, feedUrl);

			// Rows with a null status are included explicitly, because NULL compared with != is
			// not true in SQL. Rows are ordered by pub_date descending, so moveToFirst takes the
			// first of that order.
			Cursor episodes = getContentResolver().query(PodcastContract.Episodes.CONTENT_URI,
					new String[] { "_id" }, "podcast_url=? AND (status IS NULL OR (status!=? AND status!=?))",
					new String[] { feedUrl, "downloaded", "downloading" }, "pub_date DESC");
			if (episodes.moveToFirst()) {
				EpisodeDownloaderUtil.enqueEpisodeForDownloadWithUri(this,
						ContentUris.withAppendedId(PodcastContract.Episodes.CONTENT_URI, episodes.getLong(0)));
			}
			episodes.close();
		}
		podcasts.close();
	}
}
