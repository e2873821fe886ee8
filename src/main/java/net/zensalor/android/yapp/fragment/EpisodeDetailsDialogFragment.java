/*
 * Shows the details of one episode loaded from its content URI, and offers download, delete, play
 * and share actions that match its download state. onCreate takes the URI from the arguments and
 * onCreateView starts a loader on it. onLoadFinished then fills the views and the title,
 * description and URL fields that the click and menu handlers later pass on. Before buttons are
 * chosen, the stored status is checked against the system DownloadManager, so a download the
 * manager reports as failed, or no longer knows about, is shown as failed. Downloads go to
 * DownloadSingleEpisodeIntentService as wakeful work, and deletion goes through a confirmation
 * dialog.
 */
package net.zensalor.android.yapp.fragment;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.util.Locale;

import net.zensalor.android.cursorloader.Builder;
import net.zensalor.android.yapp.R;
import net.zensalor.android.yapp.YAPPApplication;
import net.zensalor.android.yapp.activity.AudioEpisodePlayerActivity;
import net.zensalor.android.yapp.activity.PodcastDetailActivity;
import net.zensalor.android.yapp.model.PodcastEpisode;
import net.zensalor.android.yapp.provider.PodcastContract;
import net.zensalor.android.yapp.service.DownloadSingleEpisodeIntentService;
import net.zensalor.android.yapp.util.BusProvider;
import net.zensalor.android.yapp.util.LogWrap;

public class EpisodeDetailsDialogFragment extends DialogFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

	private static final String TAG_DELETE_EPISODE_DIAG = "delete_episode_diag";
	
	public static final String ARG_EPISODE = "episode";
	public static final String ARG_EPISODE_URL = "episode_url";

	/**
	 * This is the episode's row URI, read from the arguments in onCreate and passed to the loader
	 * and to every action.
	 */
	private Uri mEpisodeUri;
	/**
	 * These are filled by onLoadFinished and read by delete, share and home. They stay null until
	 * the first row arrives.
	 */
	private String mEpisodeUrl, mEpisodeDescription, mEpisodeTitle,
			mPodcastUrl, mPodcastName;

	private Button mButtonStream, mButtonDownload, mButtonDelete, mButtonPlay;

	private LinearLayout mLinearLayoutEpisodeDetails;
	private TextView mTextViewEpisodeTitle, mTextViewEpisodePubDate,
			mTextViewEpisodeDescription;

	private ImageView mImageViewEpisodePodcastImage;

	/**
	 * mProgressBar replaces the action buttons during a download. mProgressBarEpisodeDetails shows
	 * until the loader delivers.
	 */
	private ProgressBar mProgressBar;

	private ProgressBar mProgressBarEpisodeDetails;
	private DownloadManager mDownloadManager;

	private AQuery aQuery;

	/**
	 * onCreate reads ARG_EPISODE back as a Uri, so the episode's row URI is stored.
	 */
	@Deprecated
	public static EpisodeDetailsDialogFragment getInstance(PodcastEpisode episode) {

		EpisodeDetailsDialogFragment frag = new EpisodeDetailsDialogFragment();

		Bundle args = new Bundle();
		args.putParcelable(ARG_EPISODE, ContentUris.withAppendedId(PodcastContract.Episodes.CONTENT_URI, episode.episode_id));
		frag.setArguments(args);

		return frag;
	}
	
	public static EpisodeDetailsDialogFragment getInstance(Uri episodeUri) {

		EpisodeDetailsDialogFragment frag = new EpisodeDetailsDialogFragment();

		Bundle args = new Bundle();
		args.putParcelable(ARG_EPISODE, episodeUri);
		frag.setArguments(args);

		return frag;
	}

	public EpisodeDetailsDialogFragment() {

		// The style is set at construction so it applies to the dialog that DialogFragment creates
		// later.
		setStyle(STYLE_NO_FRAME, R.style.DetailsDialogFragment);

	}

	@Override
	public void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		aQuery = new AQuery(getActivity());

		mEpisodeUri = getArguments().getParcelable(ARG_EPISODE);

	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		// The manager is kept here because onLoadFinished queries it on every delivery.
		mDownloadManager = (DownloadManager) getActivity().getSystemService(
				Context.DOWNLOAD_SERVICE);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.frag_episode_details, container,
				false);

		mTextViewEpisodeTitle = (TextView) v
				.findViewById(R.id.textViewEpisodeTitle);
		mTextViewEpisodePubDate = (TextView) v
				.findViewById(R.id.textViewEpisodePubDate);
		mImageViewEpisodePodcastImage = (ImageView) v
				.findViewById(R.id.imageViewEpisodePodcastImage);
		mTextViewEpisodeDescription = (TextView) v
				.findViewById(R.id.textViewEpisodeDescription);
		mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		mButtonStream = (Button) v.findViewById(R.id.buttonStream);
		mButtonDownload = (Button) v.findViewById(R.id.buttonDownload);
		mButtonDelete = (Button) v.findViewById(R.id.buttonDelete);
		mButtonPlay = (Button) v.findViewById(R.id.buttonPlay);
		mProgressBarEpisodeDetails = (ProgressBar) v
				.findViewById(R.id.progressBarEpisodeDetails);
		mLinearLayoutEpisodeDetails = (LinearLayout) v
				.findViewById(R.id.linearLayoutEpisodeDetails);

		mButtonStream.setOnClickListener(this);
		mButtonDownload.setOnClickListener(this);
		mButtonDelete.setOnClickListener(this);
		mButtonPlay.setOnClickListener(this);

		// This removes any line limit so the full episode title shows.
		mTextViewEpisodeTitle.setMaxLines(Integer.MAX_VALUE);

		mImageViewEpisodePodcastImage.setVisibility(View.VISIBLE);
		// The details stay hidden until onLoadFinished swaps them in for
		// mProgressBarEpisodeDetails.
		mLinearLayoutEpisodeDetails.setVisibility(View.GONE);

		getLoaderManager().initLoader(0, null, this);

		return v;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.buttonDownload:
			// Hiding every button before queuing blocks a second download tap. The buttons come
			// back only when onLoadFinished next sets them from the status.
			showIndeterminateDownloadProgress();

			Intent serviceIntent = new Intent(getActivity(),
					DownloadSingleEpisodeIntentService.class);
			serviceIntent.putExtra(
					DownloadSingleEpisodeIntentService.EXTRA_EPISODE_URI,
					mEpisodeUri);
			
			WakefulIntentService.sendWakefulWork(getActivity(), serviceIntent);
			
			break;

		case R.id.buttonDelete:
			// mEpisodeTitle comes from the last load and is null if the row has not loaded yet.
			DeleteEpisodeConfirmationDialogFragment diag = DeleteEpisodeConfirmationDialogFragment.getInstance(mEpisodeUri, mEpisodeTitle);
			diag.show(getFragmentManager(), TAG_DELETE_EPISODE_DIAG);
			break;

		case R.id.buttonPlay:
			Intent playerIntent = new Intent(getActivity(), AudioEpisodePlayerActivity.class);
			
			playerIntent.putExtra(AudioEpisodePlayerActivity.EXTRA_EPISODE_URI, mEpisodeUri);
			startActivity(playerIntent);
			break;

		// The stream button and any other view without its own case land here.
		default:
			// Streaming is not implemented yet.
			Toast.makeText(getActivity(), "TBI", Toast.LENGTH_SHORT).show();
			break;

		}

	}

	private void showIndeterminateDownloadProgress() {

		mButtonStream.setVisibility(View.GONE);
		mButtonDownload.setVisibility(View.GONE);
		mButtonDelete.setVisibility(View.GONE);
		mButtonPlay.setVisibility(View.GONE);

		mProgressBar.setVisibility(View.VISIBLE);

	}

	/**
	 * Only the download button is hidden; the other buttons stay as the caller left them. The bar
	 * is shown in indeterminate mode.
	 */
	private void showDeterminateDownloadProgress(int progress) {

		mButtonDownload.setVisibility(View.GONE);

		mProgressBar.setVisibility(View.VISIBLE);
		mProgressBar.setIndeterminate(true);

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Only the URI is given to the builder, so the query targets the episode's row URI.
		return new Builder(getActivity())
				.uri(mEpisodeUri)
				.build();

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		mProgressBarEpisodeDetails.setVisibility(View.GONE);
		mLinearLayoutEpisodeDetails.setVisibility(View.VISIBLE);

		// An empty cursor leaves the details area shown but unfilled.
		if (cursor.moveToFirst()) {

			String episodePodcastImage = cursor.getString(cursor.getColumnIndex("image"));
			mEpisodeDescription = cursor.getString(cursor.getColumnIndex("description"));
			mEpisodeTitle = cursor.getString(cursor.getColumnIndex("title"));
			long episodePubdate = cursor.getLong(cursor.getColumnIndex("pub_date"));
			String episodeStatus = cursor.getString(cursor.getColumnIndex("status"));
			int episodeDownloadProgress = cursor.getInt(cursor.getColumnIndex("download_progress"));
			int episodePlaybackPosition = cursor.getInt(cursor.getColumnIndex("position"));
			int episodeDuration = cursor.getInt(cursor.getColumnIndex("duration"));
			mPodcastUrl = cursor.getString(cursor.getColumnIndex("podcast_url"));
			mPodcastName = cursor.getString(cursor.getColumnIndex("podcast_title"));
			mEpisodeUrl = cursor.getString(cursor.getColumnIndex("url"));
			
			int episodeDownloadId = cursor.getInt(cursor.getColumnIndex("download_id"));

			// AQuery caches the image in memory and on file, and shows the launcher icon if the
			// image cannot load.
			aQuery.id(mImageViewEpisodePodcastImage).image(episodePodcastImage, true, true, 0, R.drawable.ic_launcher);
			
			if( !TextUtils.isEmpty(mEpisodeDescription)) {

				// Image tags are stripped before HTML parsing, so the text view gets no images.
				// For example, <img src="a.png"> is removed, but a bare <img> is kept because the
				// pattern needs a space and a letter or slash after "img".
				String cleanDescriptionWithoutImages = mEpisodeDescription.replaceAll("<img [a-zA-Z\\/][^>]*>", "");
				mTextViewEpisodeDescription
						.setText(Html.fromHtml(cleanDescriptionWithoutImages));
				// The autolink mask together with LinkMovementMethod makes web links in the
				// description tappable.
				mTextViewEpisodeDescription.setAutoLinkMask(Linkify.WEB_URLS);
				mTextViewEpisodeDescription
						.setMovementMethod(LinkMovementMethod.getInstance());

			} else {

				mTextViewEpisodeDescription.setText("No description available.");

			}

			// The title also goes through fromHtml so that HTML entities in it are decoded.
			mTextViewEpisodeTitle.setText(Html.fromHtml(mEpisodeTitle));

			// The time is relative, with minute granularity: "2 hours ago" becomes "PUBLISHED 2
			// HOURS AGO" after the upper-casing at the end.
			String friendlyPubdate = DateUtils.getRelativeTimeSpanString(episodePubdate, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
			String episodeMeta = "Published " + friendlyPubdate;
			
			// Everything starts hidden, and the status branch below reveals only what applies.
			mButtonStream.setVisibility(View.GONE);
			mButtonDownload.setVisibility(View.GONE);
			mButtonDelete.setVisibility(View.GONE);
			mButtonPlay.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);

			// The stored status is checked against DownloadManager. A download it reports as
			// STATUS_FAILED, or a "downloading" row whose ID it no longer knows, becomes "failed".
			// That status falls to the final branch, which shows the download button again.
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(episodeDownloadId);
			Cursor dmCursor = mDownloadManager.query(query);
			if( dmCursor.moveToFirst() ) {
				
				int status = dmCursor.getInt(dmCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
				LogWrap.l("Episode status is " + status);
				if( status == DownloadManager.STATUS_FAILED) {
					
					episodeStatus = "failed";
					
				}
				
			} else {
				
				LogWrap.l("Could not find episode in downloadmanager.");
				if( "downloading".equalsIgnoreCase(episodeStatus) ) {

					episodeStatus = "failed";
					
				}
				
			}
			dmCursor.close();

			// Any status other than downloading or downloaded, including failed, ends in the last
			// branch.
			if ("downloading".equalsIgnoreCase(episodeStatus)) {

				showDeterminateDownloadProgress(episodeDownloadProgress);

			} else if ("downloaded".equalsIgnoreCase(episodeStatus)) {

				mButtonDownload.setVisibility(View.GONE);
				mButtonDelete.setVisibility(View.VISIBLE);
				mButtonPlay.setVisibility(View.VISIBLE);

				// A positive playback position marks a started episode, whose title is set to
				// normal weight.
				if( episodePlaybackPosition > 0 ) {
					
					mTextViewEpisodeTitle.setTypeface(null, Typeface.NORMAL);
					
					if( episodeDuration > 0 ) {
						
						// Example: position 90000 and duration 600000 give 15.
						int percent = (int) ((episodePlaybackPosition * 100L) / episodeDuration);
						
						// Small progress rounds down to 0 and adds nothing: position 5000 of
						// 600000 gives 0.
						if( percent > 0 )
							episodeMeta += String.format(" - %d%% played", percent);

					}

				}

			} else {

				mButtonDownload.setVisibility(View.VISIBLE);

			}
			
			mTextViewEpisodePubDate.setText(episodeMeta.toUpperCase(Locale.US));

		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		// Do nothing.

	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.frag_episode_details, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch( item.getItemId() ) {
		// The share text uses the fields from the last load, so they are null before the first row
		// arrives.
		case R.id.menu_share:
			startActivity(Intent.createChooser(YAPPApplication.getInstance().createShareIntentForEpisode(mEpisodeTitle, mEpisodeDescription, mPodcastName, mEpisodeUrl), getString(R.string.menu_share)));
			return true;
		case android.R.id.home:
			
			// Go to the podcast details activity.
		    Intent launchIntent = new Intent(getActivity(), PodcastDetailActivity.class);
		    launchIntent.putExtra(PodcastDetailActivity.EXTRA_PODCAST_URL, mPodcastUrl);
		    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(launchIntent);
			getActivity().finish();
			break;
		// Any other item, not only home, finishes the host activity before super is called.
		default:
			getActivity().finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	

}
