/*
 * Search results grid that reuses GridAllPodcastsFragment's grid and fills it from a
 * SearchPodcastsLoader. The search text comes from the fragment arguments and results are capped
 * at 100. Tapping a result opens PodcastDetailActivity for its feed URL, marked as featured.
 */
package net.zensalor.android.yapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import net.zensalor.android.yapp.activity.PodcastDetailActivity;
import net.zensalor.android.yapp.adapter.PodcastSearchAdapter;
import net.zensalor.android.yapp.model.ATOMPodcast;

public class SearchPodcastsFragment extends GridAllPodcastsFragment implements	LoaderManager.LoaderCallbacks<ArrayList<ATOMPodcast>> {

	/**
	 * Argument key for the search text.
	 */
	private static final String EXTRA_QUERY = "query";

	private PodcastSearchAdapter mAdapter;

	public static SearchPodcastsFragment getInstance(String query) {
		SearchPodcastsFragment frag = new SearchPodcastsFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_QUERY, query);
		frag.setArguments(args);
		return frag;
	}


	@Override
	public Loader<ArrayList<ATOMPodcast>> onCreateLoader(int id, Bundle args) {
		Bundle searchArgs = new Bundle();
		// Asks for up to 100 results, overriding the loader's default of 10.
		searchArgs.putInt(SearchPodcastsLoader.ARG_RESULT_SIZE, 100);
		searchArgs.putString(SearchPodcastsLoader.ARG_QUERY, getArguments().getString(EXTRA_QUERY));
		return new SearchPodcastsLoader(getActivity(), searchArgs);
	}

	protected PodcastSearchAdapter getAdapter(ArrayList<ATOMPodcast> result) {
		return new PodcastSearchAdapter(getActivity(), result);
	}

	@Override
	protected void startLoading() {
		// initLoader keeps an existing loader under id 0, so a recreated fragment gets the cached
		// result. No args are needed because onCreateLoader reads the query itself.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Grid items are ATOMPodcast objects, and their feed URL keys the detail screen.
		ATOMPodcast podcast = (ATOMPodcast) parent.getItemAtPosition(position);
		Intent launchIntent = new Intent(getActivity(), PodcastDetailActivity.class);
		launchIntent.putExtra(PodcastDetailActivity.EXTRA_PODCAST_URL, podcast.url);
		launchIntent.putExtra(PodcastDetailActivity.EXTRA_IS_FEATURED, true);
		startActivity(launchIntent);
	}

	@Override
	public String getEmptyMessage() {
		return "No podcasts found.";
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<ATOMPodcast>> loader, ArrayList<ATOMPodcast> result) {
		// A null or empty result removes the grid adapter.
		if (result != null && result.size() > 0) {
			// A result shown on an empty grid creates the adapter. Later results update it in place.
			if (getGridAdapter() == null) {
				mAdapter = getAdapter(result);
				setGridAdapter(mAdapter);
			} else {
				// mAdapter is the adapter passed to setGridAdapter in the first branch.
				mAdapter.setItems(result);
			}
		} else {
			setGridAdapter(null);
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<ATOMPodcast>> loader) {
	}
}
