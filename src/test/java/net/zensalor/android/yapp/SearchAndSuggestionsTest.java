/*
 * Robolectric tests for podcast search results, the recent-query suggestions behind the search
 * box, and the suggested-podcasts screen with its tag list. The directory is chosen by the
 * useItunesForSearch preference. The tests also set the yapp.itunes.url and yapp.gpodder.url
 * system properties to either the server base or DEAD, a URL whose requests they expect to fail.
 * Each results grid holds ATOMPodcast items; titles reads them, and clickAndGetUrl taps one and
 * returns the URL handed to PodcastDetailActivity.
 */
package net.zensalor.android.yapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zensalor.android.yapp.activity.PodcastDetailActivity;
import net.zensalor.android.yapp.activity.PodcastSearchResultsActivity;
import net.zensalor.android.yapp.activity.SuggestedPodcastsActivity;
import net.zensalor.android.yapp.model.ATOMPodcast;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SearchAndSuggestionsTest {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Set as a directory address whose requests the tests expect to fail, giving the empty grid
     * and the No podcasts found message checked below.
     */
    private static final String DEAD = "http://127.0.0.1:1";

    /**
     * Tests leave yapp.itunes.url or yapp.gpodder.url set to DEAD, so startServer is called again
     * after each one to point both directories back at the server, as the method name states.
     */
    @After
    public void pointBothDirectoriesAtTheServer() {
        TestSupport.startServer();
    }

    @Test
    public void itunesSearchShowsBothMatchesAndTapOpensDetails() {
        String base = TestSupport.startServer();
        // The gpodder directory is made unreachable so that the two matches can only come from
        // iTunes.
        System.setProperty("yapp.gpodder.url", DEAD);
        searchScienceAndTapSecond(true, base);

        // Coming back to the screen searches again: a failed search empties the grid, a later
        // one fills it again.
        ActivityController<PodcastSearchResultsActivity> controller = Robolectric.buildActivity(PodcastSearchResultsActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "science")).setup();
        // The controller keeps the same activity and grid across the pause, stop and restart
        // cycles below.
        GridView grid = grid(controller.get());
        TestSupport.idleUntil(() -> grid.getAdapter() != null);
        // With iTunes now unreachable, coming back to the screen must clear the adapter rather
        // than keep the old results.
        System.setProperty("yapp.itunes.url", DEAD);
        controller.pause().stop();
        // Idling the main looper after stop lets pending work finish before the activity restarts.
        ShadowLooper.idleMainLooper();
        controller.restart().start().resume();
        TestSupport.idleUntil(() -> grid.getAdapter() == null);
        // Restoring the iTunes URL makes the next return fill the grid again with the two matches.
        System.setProperty("yapp.itunes.url", base);
        controller.pause().stop();
        ShadowLooper.idleMainLooper();
        controller.restart().start().resume();
        TestSupport.idleUntil(() -> grid.getAdapter() != null && grid.getCount() == 2);
    }

    @Test
    public void gpodderSearchShowsBothMatchesAndTapOpensDetails() {
        String base = TestSupport.startServer();
        System.setProperty("yapp.itunes.url", DEAD);
        searchScienceAndTapSecond(false, base);
    }

    /**
     * The preference is written with commit, which writes synchronously, so the activity built
     * next reads the chosen directory; both directories must return the same two matches in the
     * same order, and position 1, The Cell Lab, must hand over the celllab feed URL.
     */
    private void searchScienceAndTapSecond(boolean useItunes, String base) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("useItunesForSearch", useItunes).commit();
        Activity activity = search("science");
        GridView grid = grid(activity);
        TestSupport.idleUntil(() -> grid.getAdapter() != null);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(2, grid.getCount());
        assertEquals("[Starlight Science Hour, The Cell Lab]", titles(grid).toString());

        assertEquals(base + "/feeds/celllab.xml", clickAndGetUrl(activity, grid, 1));
    }

    @Test
    public void noMatchShowsNoPodcastsFoundAlsoAfterRecreate() {
        TestSupport.startServer();
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "knitting");
        ActivityController<PodcastSearchResultsActivity> controller =
                Robolectric.buildActivity(PodcastSearchResultsActivity.class, intent).setup();
        // Waits for the empty message first so that the recreate happens after the search has
        // finished.
        TestSupport.idleUntil(() -> controller.get().findViewById(R.id.textViewEmpty).getVisibility() == View.VISIBLE);
        // recreate destroys and rebuilds the activity; the new instance must show the same title
        // and empty message, with the grid hidden.
        controller.recreate();
        PodcastSearchResultsActivity activity = controller.get();
        assertEquals("Results for \"knitting\"", activity.getSupportActionBar().getTitle());
        TextView empty = (TextView) activity.findViewById(R.id.textViewEmpty);
        TestSupport.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No podcasts found.", empty.getText().toString());
        assertEquals(View.GONE, grid(activity).getVisibility());
    }

    @Test
    public void searchedQueryComesBackAsRecentSuggestion() throws Exception {
        TestSupport.startServer();
        // The query has surrounding spaces and a capital letter; the suggestion found below is
        // "Science", so the query is stored trimmed.
        search("  Science ");

        // The suggestion query the search box makes, from the searchable configuration.
        XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.searchable);
        // Steps the parser forward until it reaches the searchable element, whose attributes hold
        // the suggestion authority and selection.
        while (!"searchable".equals(xml.getName())) {
            xml.next();
        }
        Uri uri = new Uri.Builder().scheme("content")
                .authority(xml.getAttributeValue(ANDROID_NS, "searchSuggestAuthority"))
                .appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).build();
        String selection = xml.getAttributeValue(ANDROID_NS, "searchSuggestSelection");
        List<String> found = new ArrayList<String>();
        // The query is repeated until a row appears, since the saved search may not be in the
        // provider yet; the lower-case partial argument "sci" must match the stored "Science".
        TestSupport.idleUntil(() -> {
            Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                    .query(uri, null, selection, new String[] {"sci"}, null);
            found.clear();
            while (c.moveToNext()) {
                found.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
            }
            c.close();
            return !found.isEmpty();
        });
        assertEquals("[Science]", found.toString());
    }

    @Test
    public void suggestionsShowTopListTagNarrowsItAndTapOpensDetails() {
        String base = TestSupport.startServer();
        SuggestedPodcastsActivity activity = Robolectric.buildActivity(SuggestedPodcastsActivity.class).setup().get();
        GridView grid = grid(activity);
        // The top list shows six podcasts before any tag is chosen.
        TestSupport.idleUntil(() -> grid.getCount() == 6);
        assertEquals("Starlight Science Hour", titles(grid).get(0));

        ActionBar bar = activity.getSupportActionBar();
        // Tags appear as list navigation in the action bar, ten items once loaded.
        TestSupport.idleUntil(() -> bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST);
        assertEquals(10, bar.getNavigationItemCount());
        // A tag whose list fails to load leaves the empty message; the next tag still shows.
        System.setProperty("yapp.gpodder.url", DEAD);
        // Item 1 is loaded while gpodder is unreachable, so its list fails.
        bar.setSelectedNavigationItem(1);
        TextView empty = (TextView) activity.findViewById(R.id.textViewEmpty);
        TestSupport.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No podcasts found.", empty.getText().toString());
        System.setProperty("yapp.gpodder.url", base);
        // Item 3 loads with the server restored and must show the same two matches as the search.
        bar.setSelectedNavigationItem(3);
        TestSupport.idleUntil(() -> grid.getCount() == 2 && grid.getVisibility() == View.VISIBLE);
        assertEquals("[Starlight Science Hour, The Cell Lab]", titles(grid).toString());

        assertEquals(base + "/feeds/celllab.xml", clickAndGetUrl(activity, grid, 1));
    }

    private static Activity search(String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        return Robolectric.buildActivity(PodcastSearchResultsActivity.class, intent).setup().get();
    }

    private static GridView grid(Activity activity) {
        return (GridView) activity.findViewById(R.id.gridView);
    }

    /**
     * Reads each grid item as an ATOMPodcast and collects its title field in grid order.
     */
    private static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < grid.getCount(); i++) {
            titles.add(((ATOMPodcast) grid.getItemAtPosition(i)).title);
        }
        return titles;
    }

    /**
     * Clicks with a view from the adapter, the position, and the position again as id, then checks
     * that the next started activity is PodcastDetailActivity with is_featured true and returns
     * its url extra; if nothing was started, started is null and the check fails with a
     * NullPointerException.
     */
    private static String clickAndGetUrl(Activity activity, GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PodcastDetailActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("is_featured", false));
        return started.getStringExtra("url");
    }
}
