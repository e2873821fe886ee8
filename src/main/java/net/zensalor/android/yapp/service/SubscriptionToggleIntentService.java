/*
 * Marks a podcast row subscribed or unsubscribed through the content resolver and confirms success
 * with a Toast. Subscribing sets subscribed to 1 and stamps last_updated. Unsubscribing sets it to
 * 0 and also queues DeleteIntentService as wakeful work for the same podcast Uri. Toasts are
 * posted through a Handler created in onCreate, because onHandleIntent runs on a worker thread.
 */
package net.zensalor.android.yapp.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import net.zensalor.android.yapp.util.BusProvider;
import net.zensalor.android.yapp.util.LogWrap;

public class SubscriptionToggleIntentService extends IntentService {
	private static final String TAG = "SubscriptionToggleIntentService";

	public SubscriptionToggleIntentService() {
		super("SubscriptionToggleIntentService");
	}

	/**
	 * Actions are matched case-insensitively, so callers must send these constants exactly as
	 * spelled.
	 */
	public static final String SERVICE_ACTION_SUBSCRIBE = "subscibe";
	public static final String SERVICE_ACTION_UNSUBSCRIBE = "unsubscibe";

	public static final String EXTRA_PODCAST_TITLE = "podcast_title";
	/**
	 * The key reads "podcast_url", but the value is read back as a Parcelable Uri, not a String.
	 */
	public static final String EXTRA_PODCAST_URI = "podcast_url";

	private Handler mHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs on the main thread, so this Handler posts the Toast runnables to the main
		// looper.
		mHandler = new Handler();
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onDestroy() {
		BusProvider.getInstance().unregister(this);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String action = intent.getAction();
		if (SERVICE_ACTION_SUBSCRIBE.equalsIgnoreCase(action)) {

			if (intent.hasExtra(EXTRA_PODCAST_URI)) {
				Uri podcastUri = intent.getParcelableExtra(EXTRA_PODCAST_URI);

				final String podcastTitle = intent
						.getStringExtra(EXTRA_PODCAST_TITLE);

				ContentValues values = new ContentValues(2);
				values.put("subscribed", 1);
				values.put("last_updated",
						System.currentTimeMillis());
				int updates = this.getContentResolver().update(podcastUri,
						values, null, null);
				// update returns the number of rows changed. Zero means no row matched the Uri,
				// which is only logged.
				if (updates != 0) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(
									SubscriptionToggleIntentService.this,
									"You are now subscribed to "
											+ podcastTitle, Toast.LENGTH_SHORT)
									.show();

						}
					});

				} else {
					LogWrap.l("insert failed.");
				}

			} else {
				// Only the subscribe branch logs a missing Uri. Unsubscribe ignores it silently.
				LogWrap.l("No podcast provided.");
			}

		} else if (SERVICE_ACTION_UNSUBSCRIBE.equalsIgnoreCase(action)) {
			if (intent.hasExtra(EXTRA_PODCAST_URI)) {

				Uri podcastUri = intent.getParcelableExtra(EXTRA_PODCAST_URI);
				final String podcastTitle = intent
						.getStringExtra(EXTRA_PODCAST_TITLE);

				ContentValues values = new ContentValues(1);

				values.put("subscribed", 0);
				int updates = this.getContentResolver().update(podcastUri,
						values, null, null);

				// Deletion is queued whether or not the update changed any row. It uses the key
				// "podcast_uri", not this service's own "podcast_url".
				Intent deleteService = new Intent(this,
						DeleteIntentService.class);
				deleteService.putExtra("podcast_uri",
						podcastUri);
				WakefulIntentService.sendWakefulWork(this, deleteService);

				// A zero-row update here shows no Toast and logs nothing.
				if (updates != 0) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(
									SubscriptionToggleIntentService.this,
									"You are now unsubscribed from "
											+ podcastTitle, Toast.LENGTH_SHORT)
									.show();

						}
					});

				}

			}
		}

	}

}
