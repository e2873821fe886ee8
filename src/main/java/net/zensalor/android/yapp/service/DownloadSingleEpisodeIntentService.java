/*
 * Hands an episode Uri from incoming wakeful work to EpisodeDownloaderUtil to queue that episode
 * for download. It registers with the BusProvider bus on create and unregisters on destroy. The
 * static IS_RUNNING flag stays set from the first request it handles until the service is
 * destroyed.
 */
package net.zensalor.android.yapp.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import net.zensalor.android.yapp.model.PodcastEpisode;
import net.zensalor.android.yapp.util.BusProvider;
import net.zensalor.android.yapp.util.EpisodeDownloaderUtil;

public class DownloadSingleEpisodeIntentService extends WakefulIntentService {
	private static final String TAG = "DownloadSingleEpisodeIntentService";

	public DownloadSingleEpisodeIntentService() {
		super("");
	}

	public static final String EXTRA_EPISODE_URI = "episode_uri";

	private PodcastEpisode mEpisode;
	/**
	 * Static, so it is shared by every instance. It is set true for each request that carries the
	 * episode extra and cleared only in onDestroy, so it stays true while several queued requests
	 * are worked through.
	 */
	public static boolean IS_RUNNING = false;

	private static final int NOTIFICATION_ID = 2;
	private NotificationCompat.Builder mNotificationBuilder;
	private NotificationManager mNotificationManager;

	private String mEpisodeTitle;

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onDestroy() {
		IS_RUNNING = false;
		BusProvider.getInstance().unregister(this);
		super.onDestroy();
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		// Requests without the Uri extra are ignored and leave IS_RUNNING unchanged.
		if (intent.hasExtra(EXTRA_EPISODE_URI)) {
			IS_RUNNING = true;

			Uri episodeURI = intent.getParcelableExtra(EXTRA_EPISODE_URI);

			EpisodeDownloaderUtil.enqueEpisodeForDownloadWithUri(this, episodeURI);
		}

	}

}
