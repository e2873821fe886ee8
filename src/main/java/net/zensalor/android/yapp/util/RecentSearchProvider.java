/*
 * Backs the search box's recent-query suggestions with the framework provider, using this
 * authority in query-only mode.
 */
package net.zensalor.android.yapp.util;

import android.content.SearchRecentSuggestionsProvider;

public class RecentSearchProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "net.zensalor.android.yapp.util.RecentSearchProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public RecentSearchProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
