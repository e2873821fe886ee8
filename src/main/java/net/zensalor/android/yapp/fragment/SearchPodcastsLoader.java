/*
 * Runs a podcast search off the main thread, sending it to iTunes or gpodder according to the app
 * setting. The search text and the result cap come from the constructor Bundle, and the cap
 * defaults to 10.
 */
package net.zensalor.android.yapp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;

import net.zensalor.android.yapp.YAPPApplication;
import net.zensalor.android.yapp.YAPPManager;
import net.zensalor.android.yapp.model.ATOMPodcast;

class SearchPodcastsLoader extends AsyncTaskLoader<ArrayList<ATOMPodcast>> {

	public static final String ARG_QUERY = "query";
	public static final String ARG_RESULT_SIZE = "result_size";

	private int mResultSize;
	private String mQuery;


	public SearchPodcastsLoader(Context context, Bundle args) {
		super(context);
		mResultSize = args.getInt(ARG_RESULT_SIZE, 10);
		mQuery = args.getString(ARG_QUERY);
	}

	@Override
	public ArrayList<ATOMPodcast> loadInBackground() {
		ArrayList<ATOMPodcast> retVal;
		if (YAPPApplication.getInstance().shouldSearchWithItunes()) {
			retVal = YAPPManager.getInstance().searchiTunesForPodcastsByQuery(mQuery, mResultSize);
		} else {
			retVal = YAPPManager.getInstance().searchGPODDERForPodcastsByQuery(mQuery, mResultSize);
		}
		return retVal;
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// No result is cached here, so every start runs the network search again.
		forceLoad();
	}
}
