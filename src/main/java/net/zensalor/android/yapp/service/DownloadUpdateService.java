/*
 * Takes a DownloadManager download id and records that download's outcome on the matching episode
 * row. It queries DownloadManager for the download's status and the episode provider for the row
 * whose download_id equals the id. A failed download writes status "failed". A successful one
 * writes "downloaded", progress 100 and a last_played timestamp. Both cursors are closed at the
 * end.
 */
package net.zensalor.android.yapp.service;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import net.zensalor.android.yapp.provider.PodcastContract;
import net.zensalor.android.yapp.util.LogWrap;

public class DownloadUpdateService extends IntentService {
	public DownloadUpdateService() {
		super("DownloadUpdateService");
	}

	private static final String TAG = DownloadUpdateService.class.getName();

	public static final String SERVICE_EXTRA_DOWNLOAD_ID = "net.zensalor.android.yapp.service.DownloadUpdateService.download_id";

	@Override
	protected void onHandleIntent(Intent intent) {
		LogWrap.l("onHandleIntent");
		// The default of 0 is read before the presence check, but it is only used once the extra
		// is known to exist.
		long downloadID = intent.getLongExtra(SERVICE_EXTRA_DOWNLOAD_ID, 0);
		if (intent.hasExtra(SERVICE_EXTRA_DOWNLOAD_ID)) {
			// check that download
			LogWrap.l("download id " + downloadID);

			DownloadManager.Query downloadQuery = new DownloadManager.Query();
			downloadQuery.setFilterById(downloadID);
			DownloadManager downloadManager = (DownloadManager) this
					.getSystemService(Context.DOWNLOAD_SERVICE);
			Cursor downloadManagerCursor = downloadManager.query(downloadQuery);

			String selection = "download_id=?";
			String[] selectionArg = new String[] { String.valueOf(downloadID) };
			Cursor c = this.getContentResolver().query(
					PodcastContract.Episodes.CONTENT_URI, null, selection,
					selectionArg, null);
			Uri episodeURI = null;
			// Only the first matching episode row is used. If there is none, episodeURI stays null
			// and nothing is written below.
			if (c.moveToFirst()) {
				episodeURI = ContentUris
						.withAppendedId(
								PodcastContract.Episodes.CONTENT_ID_URI_BASE,
								c.getLong(c
										.getColumnIndex("_id")));
				LogWrap.l("found appropriate episode at URI " + episodeURI);
			}

			ContentValues updateValues = new ContentValues();

			if (downloadManagerCursor.moveToFirst()) {
				int downloadStatus = downloadManagerCursor
						.getInt(downloadManagerCursor
								.getColumnIndex(DownloadManager.COLUMN_STATUS));
				int downloadReason = downloadManagerCursor
						.getInt(downloadManagerCursor
								.getColumnIndex(DownloadManager.COLUMN_REASON));
				LogWrap.l("Download status " + downloadStatus + " with reason "
						+ downloadReason);

				// The status is mapped only when an episode row exists. Paused, pending and
				// running downloads fall outside the switch and add no values.
				if (c.moveToFirst()) {

					// COLUMN_STATUS can contain
					// STATUS_FAILED, STATUS_PAUSED, STATUS_PENDING,
					// STATUS_RUNNING, STATUS_SUCCESSFUL

					switch (downloadStatus) {
					case DownloadManager.STATUS_FAILED:
						LogWrap.l("Download FAILED.");
						updateValues.put("status",
								"failed");
						break;

					case DownloadManager.STATUS_SUCCESSFUL:
						LogWrap.l("Download SUCCESSFUL.");
						updateValues.put("download_progress", 100);
						updateValues.put("status",
								"downloaded");
						// Stamps the finish time in epoch milliseconds from the device clock.
						updateValues.put("last_played", System.currentTimeMillis());
						break;
					}
				}

			} else {
				LogWrap.l("Could not find appropriate episode with that download id.");
				updateValues.put("status",
						"failed");
			}

			// Writes only when an episode row was found, so an unmatched download id changes
			// nothing.
			if (episodeURI != null) {
				this.getContentResolver().update(episodeURI, updateValues,
						null, null);
			}
			downloadManagerCursor.close();
			c.close();

		}
	}
}
