/*
 * Downloads and parses a podcast feed through YAPPManager, then writes it into the podcast
 * provider as one applyBatch call. The batch holds one insert for the podcast row followed by one
 * insert per episode. A preference decides whether the podcast row also gets a last_updated stamp.
 * Batch errors are only printed, and the parsed podcast, or null when fetching fails, is returned
 * either way. getEpisodePubDateAsEpoch turns feed date strings into epoch milliseconds, or 0 when
 * they cannot be parsed.
 */
package net.zensalor.android.yapp.service;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.zensalor.android.yapp.YAPPApplication;
import net.zensalor.android.yapp.YAPPManager;
import net.zensalor.android.yapp.model.ATOMPodcast;
import net.zensalor.android.yapp.model.PodcastEpisode;
import net.zensalor.android.yapp.provider.PodcastContract;
import net.zensalor.android.yapp.util.LogWrap;

public class PodcastRefreshUtil {
	private static final String TAG = "PodcastRefreshUtil";

	public static ATOMPodcast processPodcast(Context context, String podcastURL) {
		LogWrap.l("processPodcast: " + podcastURL);

		// When the preference has never been set, it counts as true, so the stamp is written by
		// default.
		boolean shouldAggressiveUpdateTime = YAPPApplication.getInstance()
				.getPrefs()
				.getBoolean("updatePodcastTimeStampOnRefresh", true);
		ATOMPodcast podcastDetails = YAPPManager.getInstance()
				.getPodcastFromATOMURL(podcastURL, true, null, false);

		if (podcastDetails != null) {

			ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

			// The count is only an initial capacity hint, since ContentValues grows as entries are
			// added.
			int cvSize = 5;
			if (shouldAggressiveUpdateTime) {
				cvSize = 6;
			}
			ContentValues podcastDetailsContentValues = new ContentValues(cvSize);
			podcastDetailsContentValues.put(
					"title",
					podcastDetails.title);
			podcastDetailsContentValues.put(
					"description",
					podcastDetails.description);
			podcastDetailsContentValues.put(
					"image",
					podcastDetails.image_url);
			podcastDetailsContentValues
					.put("feed_url",
							podcastDetails.url);
			
			if (shouldAggressiveUpdateTime) {
				podcastDetailsContentValues
						.put("last_updated",
								System.currentTimeMillis());
			}

			// The podcast insert goes into the batch ahead of every episode insert, so it is
			// applied first.
			batch.add(ContentProviderOperation
					.newInsert(PodcastContract.Podcasts.CONTENT_URI)
					.withValues(podcastDetailsContentValues).build());

			for (PodcastEpisode pe : podcastDetails.items) {

				// strip title
				String episodeTitle = pe.title;
				// replace removes every occurrence of the podcast title, not just a leading one,
				// and does not trim. For example, podcast "Show" with episode "Show #12: Talk"
				// becomes " #12: Talk", keeping the leading space.
				if (YAPPApplication.getInstance().shouldShortenEpisodeTitles()) {
					episodeTitle = episodeTitle.replace(
							podcastDetails.title, "");
				}

				ContentValues episodeContentValues = new ContentValues(5);
				episodeContentValues
						.put("podcast_url",
								podcastURL);
				episodeContentValues.put(
						"title",
						episodeTitle);
				episodeContentValues
						.put("description",
								pe.description);
				episodeContentValues.put(
						"url", pe.link);
				// An unparseable or missing date is stored as 0.
				episodeContentValues
						.put("pub_date",
								getEpisodePubDateAsEpoch(pe.pubDate));

				batch.add(ContentProviderOperation
						.newInsert(PodcastContract.Episodes.CONTENT_URI)
						.withValues(episodeContentValues).build());
			}

			// Both exception types are printed and then swallowed, so callers cannot tell whether
			// the rows were written.
			try {
				context.getContentResolver().applyBatch(
						PodcastContract.AUTHORITY, batch);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}

		}

		return podcastDetails;
	}

	/**
	 * Tries the "Z" zone pattern first and falls back to the "zzz" pattern only when the first
	 * throws ParseException.
	 */
	public static long getEpisodePubDateAsEpoch(String rawPubDate) {
		long retVal = 0;

		// Locale.US makes English day and month names parse whatever the device locale is. The
		// formatters are created for each call, so no SimpleDateFormat state is shared between
		// threads.
		SimpleDateFormat atom1Formatter = new SimpleDateFormat(
				"EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		SimpleDateFormat atom2Formatter = new SimpleDateFormat(
				"EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

		// A missing date is parsed as an empty string, which both formatters reject.
		rawPubDate = TextUtils.isEmpty(rawPubDate) ? "" : rawPubDate.trim();
		try {
			Date outDate = atom1Formatter.parse(rawPubDate);
			retVal = outDate.getTime();
		} catch (ParseException e) {
			e.printStackTrace();

			try {

				Date outDate = atom2Formatter.parse(rawPubDate);
				retVal = outDate.getTime();
			} catch (ParseException e2) {
				e2.printStackTrace();
			}
		}

		// Stays 0 when both patterns fail, which is the epoch itself.
		return retVal;
	}
}
