/*
 * Hosts SuggestedPodcastsFragment and, after a background fetch of up to 20 top tags, fills the
 * action bar's list navigation with a "top" entry followed by the tags. Choosing an entry calls
 * the fragment's showTag with that tag, or with null for entry 0. mNavPosition is the shared
 * state: it is saved across recreation, used to reselect the entry once the list appears, and
 * compared on each selection so that a repeated report does not reload.
 */
package net.zensalor.android.yapp.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import net.zensalor.android.yapp.R;
import net.zensalor.android.yapp.YAPPManager;
import net.zensalor.android.yapp.fragment.SuggestedPodcastsFragment;

/**
 * Suggested podcasts: the top podcasts first; once the top tags arrive, the action bar list
 * offers "Top podcasts" and each tag.
 */
public class SuggestedPodcastsActivity extends YAPPActivity implements ActionBar.OnNavigationListener {

    private static final String TAG_SUGGESTED_FRAG = "suggested_frag";
    private static final String STATE_NAV_POSITION = "nav_position";
    private static final int TOP_TAGS_LIMIT = 20;

    private ArrayAdapter<String> mNavAdapter;
    // The list entry the fragment shows; 0 is the top podcasts.
    private int mNavPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the fragment under its tag, so the fragment
        // is added only on a first start, and only the entry index is restored here.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder,
                    new SuggestedPodcastsFragment(), TAG_SUGGESTED_FRAG).commit();
        } else {
            mNavPosition = savedInstanceState.getInt(STATE_NAV_POSITION);
        }

        // The tags are fetched on every create, recreations included, because the adapter is not
        // saved.
        new AsyncTask<Void, Void, ArrayList<String>>() {

            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                return YAPPManager.getInstance().getTopTags(TOP_TAGS_LIMIT);
            }

            @Override
            protected void onPostExecute(ArrayList<String> tags) {
                // The result can arrive after the user has left, and building the navigation is
                // skipped then.
                if (!isFinishing()) {
                    showNavigation(tags);
                }
            }
        }.execute();
    }

    private void showNavigation(ArrayList<String> tags) {
        mNavAdapter = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(),
                android.R.layout.simple_spinner_item);
        mNavAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mNavAdapter.add(getString(R.string.suggestions_top));
        // Entry 0 is the top podcasts, so the tag at entry i is tags[i - 1].
        mNavAdapter.addAll(tags);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getSupportActionBar().setListNavigationCallbacks(mNavAdapter, this);
        // Selected before the list reports its first selection, so that report matches what the
        // fragment already shows.
        if (mNavPosition < mNavAdapter.getCount()) {
            // When the saved entry is past the end of a shorter list, this call is skipped. The
            // list then reports entry 0, which differs from mNavPosition, so the fragment switches
            // to the top podcasts.
            getSupportActionBar().setSelectedNavigationItem(mNavPosition);
        }
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        if (itemPosition != mNavPosition) {
            mNavPosition = itemPosition;
            SuggestedPodcastsFragment frag = (SuggestedPodcastsFragment) getSupportFragmentManager()
                    .findFragmentByTag(TAG_SUGGESTED_FRAG);
            // The cast relies on the fragment added in onCreate under TAG_SUGGESTED_FRAG, and
            // entry 0 maps to null.
            frag.showTag(itemPosition == 0 ? null : mNavAdapter.getItem(itemPosition));
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_NAV_POSITION, mNavPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Opened from the main screen, so finishing goes back up to it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
