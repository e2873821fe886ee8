/*
 * Collects episode URIs from whichever of the three extras are present, combining all of them,
 * then runs deleteEpisode on each in turn. Each deletion reads the row's url, podcast_url and
 * download_id, clears the download columns, removes the DownloadManager entry if there is one, and
 * deletes the file that YAPPApplication resolves. An episode named twice is processed twice, and
 * the second pass has no download id left to remove.
 */
package net.zensalor.android.yapp.service;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.io.File;
import java.util.ArrayList;

import net.zensalor.android.yapp.YAPPApplication;
import net.zensalor.android.yapp.provider.PodcastContract;
import net.zensalor.android.yapp.util.LogWrap;

/**
 * Deletes downloaded episodes: one ("episode_uri"), a list ("episode_list") or those of a podcast
 * that are downloaded or downloading ("podcast_uri"). Each loses its DownloadManager entry, its
 * file and its download state; its play position is kept.
 */
public class DeleteIntentService extends WakefulIntentService {
	private static final String TAG = "DeleteIntentService";

	public DeleteIntentService() {
		super("DeleteIntentService");
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		ArrayList<Uri> episodeUris = new ArrayList<Uri>();
		if (intent.hasExtra("episode_uri")) {
			episodeUris.add((Uri) intent.getParcelableExtra("episode_uri"));
		}
		if (intent.hasExtra("episode_list")) {
			ArrayList<Uri> episodeList = intent.getParcelableArrayListExtra("episode_list");
			episodeUris.addAll(episodeList);
		}
		if (intent.hasExtra("podcast_uri")) {
			episodeUris.addAll(getDownloadedEpisodesOfPodcast((Uri) intent.getParcelableExtra("podcast_uri")));
		}

		for (Uri episodeUri : episodeUris) {
			deleteEpisode(episodeUri);
		}
	}

	/**
	 * Returns URIs of the podcast's episodes whose status is downloaded or downloading. The list
	 * is empty when the podcast URI matches no row.
	 */
	private ArrayList<Uri> getDownloadedEpisodesOfPodcast(Uri podcastUri) {
		ArrayList<Uri> episodeUris = new ArrayList<Uri>();
		Cursor podcast = getContentResolver().query(podcastUri, new String[] { "feed_url" }, null, null, null);
		if (podcast.moveToFirst()) {
			Cursor episodes = getContentResolver().query(PodcastContract.Episodes.CONTENT_URI,
					new String[] { "_id" }, "podcast_url=? AND (status=? OR status=?)",
					new String[] { podcast.getString(0), "downloaded", "downloading" }, null);
			while (episodes.moveToNext()) {
				episodeUris.add(ContentUris.withAppendedId(PodcastContract.Episodes.CONTENT_URI, episodes.getLong(0)));
			}
			episodes.close();
		}
		podcast.close();
		return episodeUris;
	}

	private void deleteEpisode(Uri episodeUri) {
		Cursor c = getContentResolver().query(episodeUri, new String[] { "url", "podcast_url", "download_id" }, null, null, null);
		// A URI that matches no row is skipped.
		if (c.moveToFirst()) {
			String url = c.getString(0);
			String podcastUrl = c.getString(1);
			long downloadId = c.getLong(2);

			// The row is reset first, so a completion broadcast for the removed download no
			// longer matches it.
			ContentValues values = new ContentValues(3);
			values.putNull("status");
			values.put("download_id", 0);
			values.put("download_progress", 0);
			getContentResolver().update(episodeUri, values, null, null);

			// Only a positive id names a DownloadManager entry. 0 is the reset value written just
			// above.
			if (downloadId > 0) {
				DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
				downloadManager.remove(downloadId);
			}

			// A null location means there is no file to delete. The delete result is only logged,
			// so a file that is already gone is not treated as an error.
			String fileLocation = YAPPApplication.getInstance().getDownloadedFileForPodcastEpisode(url, podcastUrl, false);
			if (fileLocation != null) {
				boolean deleted = new File(fileLocation).delete();
				LogWrap.l(TAG, "Deleted " + fileLocation + ": " + deleted);
			}
		}
		c.close();
	}
}
