/*
 * Shows one podcast, chosen by its feed URL, as a header (image, title, description, auto-download
 * checkbox) above a list of its episodes. Loader 0 reads the podcast row matched on feed_url and
 * loader 1 reads the episodes matched on podcast_url. PodcastDetailService is started meanwhile to
 * fetch fresh data, and bus events switch the action bar spinner on and off. When the podcast row
 * arrives it fills the uri, title, description and subscribed fields, which the menu actions and
 * the checkbox update then read, so these stay null until loader 0 has delivered a row. On layouts
 * with an overlay action bar, scrolling past the header image fades the bar's background in.
 */
package net.zensalor.android.yapp.fragment;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.otto.Subscribe;

import net.zensalor.android.cursorloader.SelectPart;
import net.zensalor.android.yapp.R;
import net.zensalor.android.yapp.YAPPApplication;
import net.zensalor.android.yapp.activity.EpisodeDetailsActivity;
import net.zensalor.android.yapp.adapter.EpisodeCursorAdapter;
import net.zensalor.android.yapp.model.otto.PodcastDetailsRefreshingEvent;
import net.zensalor.android.yapp.provider.PodcastContract;
import net.zensalor.android.yapp.service.PodcastDetailService;
import net.zensalor.android.yapp.service.SubscriptionToggleIntentService;
import net.zensalor.android.yapp.util.BusProvider;
import net.zensalor.android.yapp.util.PowerScrollOnTouchListener;
import net.zensalor.android.yapp.util.YAPPAsyncQueryHandler;

public class PodcastDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, YAPPAsyncQueryHandler.AsyncQueryListener {

	/**
	 * Both saved-state keys get the same first visible position. Only this key is read back in
	 * onCreate.
	 */
	private static final String STATE_LIST_INDEX = "list_index";
	private static final String STATE_LIST_TOP = "list_top";
	/**
	 * Fragment-manager tag for the unsubscribe confirmation dialog.
	 */
	private static final String TAG_CONFIRM_DIAG = "confirm_diag";


	/**
	 * Argument key for the feed URL. It is read in onCreate, read again in onResume as the
	 * analytics label, and handed to both loaders as their args bundle.
	 */
	public static final String ARG_PODCAST_URL = "url";

	/**
	 * Content URI of the podcast row, built from its _id in onLoadFinished. It is null until
	 * loader 0 returns a row, and the subscribe, unsubscribe and auto-download actions all pass it
	 * on.
	 */
	private Uri mPodcastUri;
	private YAPPAsyncQueryHandler mYAPPAsyncQueryHandler;
	private EpisodeCursorAdapter mEpisodeCursorAdapter;

	private AQuery aQuery;

	private ImageView mImageViewPodcastImage;
	private TextView mTextViewPodcastDescription, mTextViewPodcastTitle;
	private CheckBox mCheckBoxAutoDownload;
	private ListView mListViewEpisodes;
	private ProgressBar mProgressBarFooter, mProgressBar;

	/**
	 * Description and title come from loader 0. The URL comes from the arguments and is the key
	 * for both loader selections.
	 */
	private String mPodcastDescription, mPodcastUrl, mPodcastTitle;
	private boolean mPodcastSubscribed;

	/**
	 * Overlay action bar background whose alpha (0 to 255) follows the scroll position.
	 */
	private Drawable mActionBarBackgroundDrawable;

	/**
	 * Captured in onPause, written to saved state and read back in onCreate.
	 */
	private int mFirstVisibleListViewPos;
	private PowerScrollOnTouchListener mPowerScrollListener;

	private LinearLayout linearLayoutAutoDownloadWrapper;

	/**
	 * Set only by displayPodcastDetails. Until then onPrepareOptionsMenu keeps share hidden and
	 * leaves subscribe and unsubscribe as the menu resource defines them.
	 */
	private boolean mPodcastDetailsAvailable = false;

	/**
	 * Puts the URL in the argument bundle, which the framework keeps when it recreates the
	 * fragment.
	 */
	public static PodcastDetailFragment getInstance(String url) {
		Bundle args = new Bundle();
		args.putString(ARG_PODCAST_URL, url);
		PodcastDetailFragment frag = new PodcastDetailFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance, and with it the loaded podcast fields, survives configuration changes.
		// onCreateView still runs again for each new activity.
		setRetainInstance(true);

		setHasOptionsMenu(true);

		// Requires arguments, which getInstance always supplies.
		mPodcastUrl = getArguments().getString(ARG_PODCAST_URL);

		if (savedInstanceState != null) {
			mFirstVisibleListViewPos = savedInstanceState.getInt(STATE_LIST_INDEX);
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Created on every attach so the handler and the image loader are bound to the current
		// activity.
		mYAPPAsyncQueryHandler = new YAPPAsyncQueryHandler(activity, this);
		aQuery = new AQuery(activity);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-reads the setting on each resume so a change made elsewhere takes effect on return.
		// The null check covers the case where no view has been created yet.
		if (mPowerScrollListener != null) {
			mPowerScrollListener.setEnabled(YAPPApplication.getInstance().isPowerScrollEnabled());
		}

		EasyTracker.getTracker().sendEvent("details", "podcast", getArguments().getString(ARG_PODCAST_URL), 0L);

		// Registration here and unregistration in onPause limit bus delivery to the resumed
		// fragment, when getActivity() is available to the handler.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);

		try {
			mFirstVisibleListViewPos = mListViewEpisodes.getFirstVisiblePosition();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		BusProvider.getInstance().unregister(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Both keys hold the same position value.
		outState.putInt(STATE_LIST_INDEX, mFirstVisibleListViewPos);
		outState.putInt(STATE_LIST_TOP, mFirstVisibleListViewPos);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.frag_podcast_details, container, false);

		((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((ActionBarActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.actionbar_title_podcast_details);

		// The background starts fully transparent. The scroll listener below raises the alpha as
		// the header image scrolls under the bar.
		if (getResources().getBoolean(R.bool.should_use_overlay_actionbar)) {
			mActionBarBackgroundDrawable =  getResources().getDrawable(R.drawable.ab_solid_yappbase_light);
			mActionBarBackgroundDrawable.setAlpha(0);
			((ActionBarActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(mActionBarBackgroundDrawable);
			// On these older versions, the invalidation that setAlpha triggers goes to
			// mDrawableCallback, which sets the drawable as the background again so the bar
			// redraws.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				mActionBarBackgroundDrawable.setCallback(mDrawableCallback);
			}
		}

		mListViewEpisodes = (ListView)v.findViewById(R.id.listViewPodcastEpisodes);

		// Wide layouts contain the header inline. Otherwise it is inflated and added as a
		// non-selectable header with null data, before any adapter is set, as older ListView
		// versions require.
		View header = v.findViewById(R.id.relativeLayoutPodcastHeader);
		if (header == null) {
			header = inflater.inflate(R.layout.include_podcast_details_header, mListViewEpisodes, false);
			mListViewEpisodes.addHeaderView(header, null, false);
		}

		mTextViewPodcastDescription = (TextView)header.findViewById(R.id.textViewPodcastDescription);
		mCheckBoxAutoDownload = (CheckBox)header.findViewById(R.id.checkBoxAutoDownload);
		linearLayoutAutoDownloadWrapper = (LinearLayout)header.findViewById(R.id.linearLayoutAutoDownloadWrapper);
		mImageViewPodcastImage = (ImageView)header.findViewById(R.id.imageViewPodcastImage);
		mTextViewPodcastTitle = (TextView)header.findViewById(R.id.textViewPodcastTitle);

		// Layouts with a side pane show the image and title there instead of in the list header
		if (v.findViewById(R.id.linearLayoutSidePane) != null) {
			mImageViewPodcastImage = (ImageView)v.findViewById(R.id.imageViewPodcastImage);
			mTextViewPodcastTitle = (TextView)v.findViewById(R.id.textViewPodcastTitle);
		}

		// The listener handles touches on the episode list and shows a toast when a power scroll
		// fires.
		mPowerScrollListener = new PowerScrollOnTouchListener(mListViewEpisodes, new PowerScrollOnTouchListener.OnPowerScrollListener() {

			@Override
			public void OnPowerScroll() {
				Toast.makeText(getActivity(), "Power Scroll", Toast.LENGTH_SHORT).show();
			}
		});

		mPowerScrollListener.setEnabled(YAPPApplication.getInstance().isPowerScrollEnabled());
		mListViewEpisodes.setOnTouchListener(mPowerScrollListener);

		mProgressBar = (ProgressBar)v.findViewById(R.id.progressBar);

		mCheckBoxAutoDownload.setOnCheckedChangeListener(this);

		// Created now but attached to the list only when the first non-empty episode cursor
		// arrives.
		mEpisodeCursorAdapter = new EpisodeCursorAdapter(getActivity(), R.layout.item_episode_action);


		((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);


		// Ids 0 and 1 match the cases in onCreateLoader. restartLoader discards any earlier loader
		// under the same id, so each view creation queries afresh.
		getLoaderManager().restartLoader(0, getArguments(), this);
		getLoaderManager().restartLoader(1, getArguments(), this);


		// Asks the service to fetch this feed every time the view is created. Its progress comes
		// back as bus events.
		Intent serviceIntent = new Intent(getActivity(), PodcastDetailService.class);
		serviceIntent.setAction(PodcastDetailService.SERVICE_ACTION_GET);
		serviceIntent.putExtra(PodcastDetailService.EXTRA_PODCAST_URL, mPodcastUrl);
		getActivity().startService(serviceIntent);

		if (getResources().getBoolean(R.bool.should_use_overlay_actionbar)) {
			mListViewEpisodes.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {

					// The header is row 0 of the list, so fading only happens while it is still on
					// screen. Once it has scrolled off, the else branch keeps the bar opaque.
					if (firstVisibleItem == 0 && view.getChildCount() > 0) {

						// Fading should end when the image's bottom edge reaches the bar. For
						// example, an image 400 px tall under a 100 px bar gives 300.
						int headerHeight = v.findViewById(R.id.imageViewPodcastImage).getHeight() -
								((ActionBarActivity) getActivity()).getSupportActionBar().getHeight();

						// Distance the first row has scrolled up, as a positive number.
						int top = view.getChildAt(0).getTop() * -1;

						// Clamps the scroll to 0 through headerHeight. With 150 px scrolled and
						// headerHeight 300 the ratio is 0.5, so the alpha is 127 after the int
						// cast.
						float ratio = (float)Math.min(Math.max(top, 0), headerHeight) / headerHeight;
						int newAlpha = (int) (ratio * 255);
						mActionBarBackgroundDrawable.setAlpha(newAlpha);

						// The title only shows when the bar is fully opaque, so it never sits over
						// a half-transparent background.
						if (newAlpha == 255) {
							((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
						} else {
							((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
						}

					} else {
						((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
						mActionBarBackgroundDrawable.setAlpha(255);
					}
				}
			});
		}

		return v;
	}

	/**
	 * Called from loader 0 each time it delivers a row. It ends the loading state, fills the
	 * header, and enables the menu and list clicks.
	 */
	private void displayPodcastDetails(String podcastImage, String podcastDescription, String podcastTitle) {
		mProgressBar.setVisibility(View.GONE);

		mPodcastDetailsAvailable  = true;

		// The tag holds the last requested image URL, so cursor reloads with the same URL don't
		// start the image download again.
		if (mImageViewPodcastImage.getTag() == null || !mImageViewPodcastImage.getTag().equals(podcastImage)) {
			mImageViewPodcastImage.setTag(podcastImage);
			// Uses memory and file caching with no target width, and shows the launcher icon when
			// the image can't be loaded.
			aQuery.id(mImageViewPodcastImage).image(podcastImage, true, true, 0, R.drawable.ic_launcher);
		}

		// Removes markup tags that begin with a letter or slash, so "<p>Hi <b>you</b></p>" becomes
		// "Hi you". A "<" followed by a space, as in "a < b", is kept.
		podcastDescription = podcastDescription.replaceAll("<[a-zA-Z\\/][^>]*>", "");
		mTextViewPodcastTitle.setText(podcastTitle);
		mTextViewPodcastDescription.setText(podcastDescription.trim());

		((ActionBarActivity) getActivity()).supportInvalidateOptionsMenu();

		// Auto-download applies only to subscribed podcasts, and some layouts have no wrapper
		// view.
		if (mPodcastSubscribed) {
			if (linearLayoutAutoDownloadWrapper != null) {
				linearLayoutAutoDownloadWrapper.setVisibility(View.VISIBLE);
			}
		} else {
			if (linearLayoutAutoDownloadWrapper != null) {
				linearLayoutAutoDownloadWrapper.setVisibility(View.GONE);
			}
		}
		// Episode clicks are accepted only after the podcast details have been shown.
		mListViewEpisodes.setOnItemClickListener(this);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.frag_podcast_details, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_subscribe:
			// Subscribing runs straight away in a service. Unsubscribing first asks for
			// confirmation through a dialog.
			Intent serviceIntent = new Intent(getActivity(), SubscriptionToggleIntentService.class);
			serviceIntent.setAction(SubscriptionToggleIntentService.SERVICE_ACTION_SUBSCRIBE);
			serviceIntent.putExtra(SubscriptionToggleIntentService.EXTRA_PODCAST_URI, mPodcastUri);
			serviceIntent.putExtra(SubscriptionToggleIntentService.EXTRA_PODCAST_TITLE, mPodcastTitle);
			getActivity().startService(serviceIntent);
			break;
		case R.id.menu_unsubscribe:
			UnsubscribeConfirmationDialogFragment frag = UnsubscribeConfirmationDialogFragment.getInstance(mPodcastUri, mPodcastTitle);
			frag.show(getFragmentManager(), TAG_CONFIRM_DIAG);
			break;
		case R.id.menu_share:
			// Shares the title and the unstripped description through a chooser.
			startActivity(Intent.createChooser(YAPPApplication.getInstance().createShareIntentForPodcast(mPodcastTitle, mPodcastDescription), getString(R.string.menu_share)));
			break;
		}
		// Also reached for ids not handled here, such as home, so the activity can handle them.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_share).setVisible(mPodcastDetailsAvailable);
		if (mPodcastDetailsAvailable ) {
			if (mPodcastSubscribed) {
				menu.findItem(R.id.menu_subscribe).setVisible(false);
				menu.findItem(R.id.menu_unsubscribe).setVisible(true);
			} else {
				menu.findItem(R.id.menu_subscribe).setVisible(true);
				menu.findItem(R.id.menu_unsubscribe).setVisible(false);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The header was added with null data, so a click on it yields null and is ignored.
		Cursor episode = (Cursor) parent.getItemAtPosition(position);
		if (episode != null) {

			// A dialog is used when the layout resource asks for one or the user preference is on.
			// Otherwise a separate activity is started.
			if (getResources().getBoolean(R.bool.show_dialog_as_popup) || 
					YAPPApplication.getInstance().getPrefs().getBoolean("episodeShowAsDialog", false)) {
				// The row id is the episode _id, because loader 1 projects _id for the adapter.
				EpisodeDetailsDialogFragment frag = EpisodeDetailsDialogFragment.getInstance(ContentUris.withAppendedId(PodcastContract.Episodes.CONTENT_URI, id));
				frag.show(getChildFragmentManager(), "episode_frag");
			} else {
				Intent launchIntent = new Intent(getActivity(), EpisodeDetailsActivity.class);
				launchIntent.putExtra(EpisodeDetailsActivity.EXTRA_EPISODE_URI, ContentUris.withAppendedId(PodcastContract.Episodes.CONTENT_URI, id));
				startActivity(launchIntent);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.checkBoxAutoDownload) {
			// Writes the new flag to the podcast row. Before loader 0 delivers, mPodcastUri is
			// still null.
			ContentValues autoUpdateContentValues = new ContentValues(1);
			autoUpdateContentValues.put("auto_update", isChecked);
			mYAPPAsyncQueryHandler.startUpdate(0, null, mPodcastUri, autoUpdateContentValues, null, null);	
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case 0:
			// An empty cursor means no stored row matches this feed URL yet, so the progress bar
			// stays up.
			if (cursor.moveToFirst()) {
				mPodcastUri = ContentUris.withAppendedId(PodcastContract.Podcasts.CONTENT_URI, cursor.getInt(cursor.getColumnIndex("_id")));
				mPodcastDescription = cursor.getString(cursor.getColumnIndex("description"));
				mPodcastTitle = cursor.getString(cursor.getColumnIndex("title"));
				String podcastImage =  cursor.getString(cursor.getColumnIndex("image"));
				// Stored as an integer, where 1 means subscribed. auto_update is read the same
				// way.
				mPodcastSubscribed = (cursor.getInt(cursor.getColumnIndex("subscribed")) == 1);
				boolean autoUpdate = cursor.getInt(cursor.getColumnIndex("auto_update")) == 1;

				// Fires onCheckedChanged whenever this changes the box's state.
				mCheckBoxAutoDownload.setChecked(autoUpdate);
				displayPodcastDetails(podcastImage, mPodcastDescription, mPodcastTitle);

				((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(mPodcastTitle);
			}
			break;
		case 1:

			// An empty episode cursor is ignored, so whatever the list shows stays as it is.
			if (cursor.moveToFirst()) {
				if (mProgressBarFooter != null) {
					mListViewEpisodes.removeFooterView(mProgressBarFooter);
				}
				// The adapter is attached once, after the header was added in onCreateView.
				if (mListViewEpisodes.getAdapter() == null) {
					mListViewEpisodes.setAdapter(mEpisodeCursorAdapter);
				}
				// swapCursor does not close the previous cursor. The loader owns it.
				mEpisodeCursorAdapter.swapCursor(cursor);
			}
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> episodeDetailCursorLoader = null;
		switch(id) {
		case 0:
			episodeDetailCursorLoader = new net.zensalor.android.cursorloader.Builder(getActivity())
			.uri(PodcastContract.Podcasts.CONTENT_URI)
			.addProjectionColumn("_id")
			.addProjectionColumn("description")
			.addProjectionColumn("image")
			.addProjectionColumn("last_updated")
			.addProjectionColumn("title")
			.addProjectionColumn("subscribed")
			.addProjectionColumn("auto_update")
			.select(new SelectPart.Builder().column("feed_url").equals(mPodcastUrl).build())
			.build();
			break;
		case 1:
			episodeDetailCursorLoader = new net.zensalor.android.cursorloader.Builder(getActivity())
			.uri(PodcastContract.Episodes.CONTENT_URI)
			.addProjectionColumn("_id")
			.addProjectionColumn("pub_date")
			.addProjectionColumn("download_progress")
			.addProjectionColumn("duration")
			.addProjectionColumn("position")
			.addProjectionColumn("image")
			.addProjectionColumn("description")
			.addProjectionColumn("url")
			.addProjectionColumn("status")
			.addProjectionColumn("title")
			.select(new SelectPart.Builder().column("podcast_url").equals(mPodcastUrl).build())
			.build();
			break;
		}

		return episodeDetailCursorLoader;
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}

	@Subscribe
	public void onPodcastDetailsRefreshingEvent(final PodcastDetailsRefreshingEvent event) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (event.complete) {
					((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
				} else {
					((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);	
				}
			}
		});
	}

	/**
	 * Installed only below JELLY_BEAN_MR1, where the action bar does not redraw on its own when
	 * its background drawable changes. It re-sets the drawable on each invalidation. Scheduling is
	 * not used.
	 */
	private Drawable.Callback mDrawableCallback = new Drawable.Callback() {
		@Override
		public void invalidateDrawable(Drawable who) {
			((ActionBarActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(who);
		}

		@Override
		public void scheduleDrawable(Drawable who, Runnable what, long when) {
		}

		@Override
		public void unscheduleDrawable(Drawable who, Runnable what) {
		}
	};
}
