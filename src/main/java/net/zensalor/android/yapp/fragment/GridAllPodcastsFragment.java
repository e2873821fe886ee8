/*
 * Shows the user's subscribed podcasts in a grid, newest update first, and offers a suggestions
 * button when there are none. onViewCreated calls startLoading, which builds the adapter and
 * starts loader 0. The loader's callbacks query the podcast provider, attach the adapter on the
 * first result, swap in each new cursor and then call checkGrid. The base class's empty and grid
 * hooks show or hide the button. Tapping a cell reads that row's feed URL from the adapter's
 * cursor and opens the detail activity for it.
 */
package net.zensalor.android.yapp.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;

import net.zensalor.android.cursorloader.Builder;
import net.zensalor.android.cursorloader.SelectPart;
import net.zensalor.android.yapp.R;
import net.zensalor.android.yapp.activity.PodcastDetailActivity;
import net.zensalor.android.yapp.adapter.PodcastCursorAdapter;
import net.zensalor.android.yapp.provider.PodcastContract;

public class GridAllPodcastsFragment extends YAPPGridFragment
        implements AdapterView.OnItemClickListener, View.OnClickListener {



    private PodcastCursorAdapter mAdapter;

    private Button mButtonShowSuggested;

    private CursorLoaderCallbacks mLoaderCallbacks = new CursorLoaderCallbacks();

    private class CursorLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // The adapter is handed to the grid only when the first cursor arrives. Later loads
            // reuse it and only swap the cursor.
            if (getGridAdapter() == null) {
                setGridAdapter(mAdapter);
            }
            mAdapter.swapCursor(cursor);
            // Runs after every swap, so the base class judges the empty or filled state against
            // the rows just delivered.
            checkGrid();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Only rows whose subscribed column equals "1" are returned, sorted by last_updated
            // descending. "_id" is needed by cursor adapters, and "feed_url" is read back in
            // onItemClick.
            return new Builder(getActivity())
                    .uri(PodcastContract.Podcasts.CONTENT_URI)
                    .addProjectionColumn("_id")
                    .addProjectionColumn("feed_url")
                    .addProjectionColumn("description")
                    .addProjectionColumn("image")
                    .addProjectionColumn("last_updated")
                    .addProjectionColumn("title")
                    .addProjectionColumn("num_podcasts")
                    .select(new SelectPart.Builder().column("subscribed").equals("1").build())
                    .sort("last_updated", Builder.Sort.DESC).build();
        }
    }

    public static GridAllPodcastsFragment getInstance() {
        return new GridAllPodcastsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The view comes from the base class, so its layout must contain buttonShowSuggested or
        // the next line fails with a null reference.
        mButtonShowSuggested = (Button)v.findViewById(R.id.buttonShowSuggested);
        mButtonShowSuggested.setOnClickListener(this);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getGridView().setOnItemClickListener(this);
        startLoading();
    }

    protected void startLoading() {
        // A fresh adapter is made on every view creation. If loader 0 already exists, initLoader
        // reuses it and redelivers its last cursor to the callbacks, which then attach this new
        // adapter.
        mAdapter = new PodcastCursorAdapter(getActivity(), R.layout.item_podcast_fullbleed);

        getLoaderManager().initLoader(0, null, mLoaderCallbacks);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid position is used directly as the cursor row, so grid order must match the query
        // order.
        Cursor cursor = mAdapter.getCursor();
        cursor.moveToPosition(position);

        String podcastURL = cursor.getString(cursor.getColumnIndex("feed_url"));

        Intent launchIntent = new Intent(getActivity(), PodcastDetailActivity.class);
        launchIntent.putExtra(PodcastDetailActivity.EXTRA_PODCAST_URL, podcastURL);
        startActivity(launchIntent);
    }

    @Override
    public String getEmptyMessage() {
        return getString(R.string.empty_no_podcasts);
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
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.buttonShowSuggested:
                EasyTracker.getTracker().sendEvent("ui_action", "suggestions", "all_podcasts_button_from_empty_podcasts", 0L);
                // If the host activity does not implement the listener, the cast fails and the
                // click only sends the analytics event.
                try {
                    ((SuggestedPodcastsFragment.SuggestedPodcastListener)getActivity()).onShouldShowSuggestions();
                } catch (ClassCastException e) {}
                break;
        }
    }
}
