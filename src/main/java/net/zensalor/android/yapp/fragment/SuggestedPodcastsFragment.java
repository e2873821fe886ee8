package net.zensalor.android.yapp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import java.util.ArrayList;

import net.zensalor.android.yapp.YAPPManager;
import net.zensalor.android.yapp.model.ATOMPodcast;

/**
 * The search grid fed by the suggestions: the top podcasts, or the podcasts of one tag.
 */
public class SuggestedPodcastsFragment extends SearchPodcastsFragment {

	public interface SuggestedPodcastListener {
		void onShouldShowSuggestions();
	}

	private static final String ARG_TAG = "tag";
	private static final int RESULT_SIZE = 50;

	/**
	 * Loads the podcasts of the tag, or the top podcasts when the tag is null.
	 */
	public void showTag(String tag) {
		Bundle args = new Bundle();
		args.putString(ARG_TAG, tag);
		getLoaderManager().restartLoader(0, args, this);
	}

	@Override
	public Loader<ArrayList<ATOMPodcast>> onCreateLoader(int id, Bundle args) {
		return new SuggestionsLoader(getActivity(), args == null ? null : args.getString(ARG_TAG));
	}

	private static class SuggestionsLoader extends AsyncTaskLoader<ArrayList<ATOMPodcast>> {

		private final String mTag;

		SuggestionsLoader(Context context, String tag) {
			super(context);
			mTag = tag;
		}

		@Override
		public ArrayList<ATOMPodcast> loadInBackground() {
			if (mTag == null) {
				return YAPPManager.getInstance().getTopPodcasts(RESULT_SIZE);
			}
			return YAPPManager.getInstance().getPodcastsForTag(mTag, RESULT_SIZE);
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// Nothing is cached, so every start loads again.
			forceLoad();
		}
	}

}
