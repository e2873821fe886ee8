/*
 * Shows search results for a query. It trims the query extra and records it in recent search
 * suggestions when started by a search action. It then titles the action bar with the query and,
 * on first creation, adds a SearchPodcastsFragment for it. Up returns to MainActivity and closes
 * this screen.
 */
package net.zensalor.android.yapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.MenuItem;

import net.zensalor.android.yapp.R;
import net.zensalor.android.yapp.fragment.SearchPodcastsFragment;
import net.zensalor.android.yapp.util.RecentSearchProvider;

/**
 * Activity to view podcast search results details.
 */
public class PodcastSearchResultsActivity extends YAPPActivity {


    public static final String EXTRA_QUERY = "query";



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Trimmed before it is saved, shown and searched, so " news " and "news" are handled
        // alike.
        String query = getIntent().getStringExtra(EXTRA_QUERY).trim();

        // Only ACTION_SEARCH launches save the query; other launches with the same extra leave the
        // recent list unchanged.
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                RecentSearchProvider.AUTHORITY, RecentSearchProvider.MODE);
            suggestions.saveRecentQuery(query, null);
        }


        // The format string receives the trimmed query as its single argument.
        getSupportActionBar().setTitle(String.format(getString(R.string.actionbar_title_results_for_s), query));

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, SearchPodcastsFragment.getInstance(query)).commit();
        }


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:

                Intent launchIntent = new Intent(this, MainActivity.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);

                // Finishes after starting MainActivity so this screen does not stay in the back
                // stack.
                this.finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
}
