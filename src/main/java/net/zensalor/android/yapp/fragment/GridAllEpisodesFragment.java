/*
 * Shows downloaded episodes in a grid, most recently played first, and lets the user open one or
 * select several for deletion. The loader restarts on every resume. Its cursor feeds
 * EpisodeCursorAdapter, which is attached to the grid on the first result. A tap opens the details
 * either as an EpisodeDetailsDialogFragment or in EpisodeDetailsActivity. A long press starts an
 * ActionMode whose callback shares mMode and the adapter's multi-select state with the tap
 * handler, and an empty result shows a button that asks the host activity for suggested podcasts.
 */
package net.zensalor.android.yapp.fragment;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;

import net.zensalor.android.cursorloader.Builder;
import net.zensalor.android.cursorloader.SelectPart;
import net.zensalor.android.yapp.R;
import net.zensalor.android.yapp.YAPPApplication;
import net.zensalor.android.yapp.activity.EpisodeDetailsActivity;
import net.zensalor.android.yapp.adapter.EpisodeCursorAdapter;
import net.zensalor.android.yapp.provider.PodcastContract;
import net.zensalor.android.yapp.util.BusProvider;

public class GridAllEpisodesFragment extends YAPPGridFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = GridAllEpisodesFragment.class.getSimpleName();

	private static final String TAG_EPISODE_FRAG = "episode_frag";
	private static final String TAG_DELETE_EPISODE_FRAG = "delete_episode_frag";
	
	private EpisodeCursorAdapter mEpisodeCursorAdapter;

	private Button mButtonShowSuggested;
	
	/**
	 * This is non-null only while the action mode is active. It is set in onCreateActionMode and
	 * cleared in onDestroyActionMode or onPause.
	 */
	protected ActionMode mMode;
	
	public static GridAllEpisodesFragment getInstance() {

		return new GridAllEpisodesFragment();

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Restarting rather than initialising the loader queries again each time the fragment
		// resumes, so changes made elsewhere show up.
		getLoaderManager().restartLoader(0, null, this);
		BusProvider.getInstance().register(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Selection mode ends on pause. finish() also runs onDestroyActionMode, which repeats the
		// exit and clears mMode.
		if( mEpisodeCursorAdapter != null ) {
			mEpisodeCursorAdapter.exitMultiMode();
			if( mMode != null )
				mMode.finish();
			mMode = null;
		}
		BusProvider.getInstance().unregister(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState);

		mButtonShowSuggested = (Button) v.findViewById(R.id.buttonShowSuggested);
		mButtonShowSuggested.setOnClickListener(this);
		
		return v;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		// The adapter is not attached here; onLoadFinished sets it on the grid the first time a
		// cursor arrives.
		mEpisodeCursorAdapter = new EpisodeCursorAdapter(getActivity(),
				R.layout.item_episode_fullbleed, true, getResources()
						.getBoolean(R.bool.should_use_cards));

		getGridView().setOnItemClickListener(this);
		getGridView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// While a selection is active, a long press is not consumed.
				if( mMode != null ) {

					return false;
					
				} else {
					
					// The item is checked before the mode starts so the first title already counts
					// it. startSupportActionMode runs onCreateActionMode, which sets mMode, so the
					// invalidate below reaches a live mode.
					mEpisodeCursorAdapter.setChecked(id, true);
					
					((ActionBarActivity) getActivity())
							.startSupportActionMode(new EpisodeActionMode());
					mMode.invalidate();
					
					return true;

				}

			}

		});

	}

	@Override
	public String getEmptyMessage() {
		
		return getString(R.string.empty_no_episodes);
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// In selection mode a tap toggles the item and invalidate refreshes the count in the
		// title.
		if( mMode != null ) {
			mEpisodeCursorAdapter.toggleChecked(id);
			mMode.invalidate();
		} else {

			// The popup is chosen by the resource flag or by the "episodeShowAsDialog" preference,
			// which defaults to false.
			if (getResources().getBoolean(R.bool.show_dialog_as_popup) || YAPPApplication.getInstance().getPrefs().getBoolean("episodeShowAsDialog", false)) {

				EpisodeDetailsDialogFragment frag = EpisodeDetailsDialogFragment.getInstance(ContentUris.withAppendedId(PodcastContract.Episodes.CONTENT_URI, id));
				
				frag.show(getChildFragmentManager(), TAG_EPISODE_FRAG);

			} else {

				Intent launchIntent = new Intent(getActivity(),
						EpisodeDetailsActivity.class);
				
				launchIntent.putExtra(EpisodeDetailsActivity.EXTRA_EPISODE_URI,
						ContentUris.withAppendedId(
								PodcastContract.Episodes.CONTENT_URI, id));
				startActivity(launchIntent);
			}

		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		// Do nothing.

	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// The first delivery attaches the adapter; later deliveries only swap cursors.
		if (getGridAdapter() == null) {

			setGridAdapter(mEpisodeCursorAdapter);

		}

		mEpisodeCursorAdapter.swapCursor(cursor);

		// The two overrides below show the suggestions button with the empty state and hide it
		// with the grid.
		checkGrid();
		
	}

	@Override
	protected void onShowEmpty() {
		
		super.onShowEmpty();
		mButtonShowSuggested.setVisibility(View.VISIBLE);
		
	}
	
	@Override
	protected void onShowGrid() {
		
		super.onShowGrid();
		mButtonShowSuggested.setVisibility(View.GONE);
		
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Only rows with status "downloaded" are listed, with the most recent last_played first.
		return new Builder(getActivity())
		.uri(PodcastContract.Episodes.CONTENT_URI)
		.addProjectionColumn("status")
		.addProjectionColumn("_id")
		.addProjectionColumn("pub_date")
		.addProjectionColumn("title")
		.addProjectionColumn("duration")
		.addProjectionColumn("position")
		.addProjectionColumn("last_played")
		.addProjectionColumn("image")
		.addProjectionColumn("podcast_title")
		.addProjectionColumn("download_progress")
		.select(new SelectPart.Builder()
			.column("status")
			.equals("downloaded")
			.build()
			)
		.sort("last_played", Builder.Sort.DESC)
		.build();

	}
	
	private final class EpisodeActionMode implements ActionMode.Callback  {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			
			mEpisodeCursorAdapter.enterMultiMode();
			mMode = mode;
			
			((ActionBarActivity) getActivity())
				.getMenuInflater()
				.inflate(R.menu.frag_all_episodes, 
							menu);
			
			return true;
			
		}
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			
			int checked = mEpisodeCursorAdapter.getCheckedItemCount();
			// For example, 3 checked items give "3 episodes selected". Returning false reports
			// that the menu itself was not changed.
			mode.setTitle(String.format("%d episodes selected", checked));
			return false;
			
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			
			switch( item.getItemId() ) {

			// The checked URIs are read before mode.finish(), whose onDestroyActionMode leaves
			// multi mode. This case falls through into the empty default, so every item, delete or
			// not, finishes the mode.
			case R.id.menu_delete_episodes:
				DeleteEpisodeConfirmationDialogFragment diag = DeleteEpisodeConfirmationDialogFragment.getInstance(mEpisodeCursorAdapter.getCheckedEpisodeUris());
				diag.show(getFragmentManager(), TAG_DELETE_EPISODE_FRAG);
			default: // Do nothing
				
			}
			
			mode.finish();
			return true;

		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			
			mEpisodeCursorAdapter.exitMultiMode();
			mMode = null;
			
		}
		
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.buttonShowSuggested:
			EasyTracker.getTracker().sendEvent("ui_action", "suggestions", "all_podcasts_button_from_empty_episodes", 0L);
			// A host that does not implement SuggestedPodcastListener still gets the analytics
			// event, but no navigation happens.
			try {
				((SuggestedPodcastsFragment.SuggestedPodcastListener) getActivity()).onShouldShowSuggestions();
			} catch( ClassCastException e ) {
				// Do nothing.
			}
			break;
		
		}
		
	}
	
}
