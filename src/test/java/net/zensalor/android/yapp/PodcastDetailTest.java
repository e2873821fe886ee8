/*
 * Robolectric tests for the podcast detail screen: opening it from a URL extra, a pcast link,
 * shared text or a feed link; refreshing a feed without duplicating rows or losing episode state;
 * subscribing, turning on auto download and unsubscribing; and showing and sharing a stored
 * podcast whose feed cannot be loaded. Each test builds feed URLs from the base that
 * TestSupport.startServer returns and drives the activity. It then checks the content provider
 * through the rows and update helpers, and the Podcasts tab through podcastsTab. The provider is
 * shared state, so checks made after a refresh compare against rows captured before it.
 */
package net.zensalor.android.yapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import net.zensalor.android.yapp.activity.MainActivity;
import net.zensalor.android.yapp.activity.PodcastDetailActivity;
import net.zensalor.android.yapp.adapter.PodcastCursorAdapter;
import net.zensalor.android.yapp.provider.PodcastContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Podcast details: opening, refresh, subscribe, auto download, unsubscribe and share (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class PodcastDetailTest {

    private static final Uri PODCASTS = PodcastContract.Podcasts.CONTENT_URI;
    private static final Uri EPISODES = PodcastContract.Episodes.CONTENT_URI;

    /**
     * Builds and sets up the activity, lets the started intent services run, then waits until the
     * episode list holds the given number of episodes plus one row; for episodes = 3 it waits for
     * a count of 4, so callers must pass the feed's exact episode count or the condition never
     * holds.
     */
    private static PodcastDetailActivity open(Intent intent, int episodes) throws Exception {
        PodcastDetailActivity activity = Robolectric.buildActivity(PodcastDetailActivity.class, intent).setup().get();
        TestSupport.runStartedIntentServices();
        ListView list = (ListView) activity.findViewById(R.id.listViewPodcastEpisodes);
        // the header is the list's first row
        TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == episodes + 1);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Rows of uri whose column equals value, as "col=value,..." lines of the given columns. */
    private static String rows(Uri uri, String column, String value, String... columns) {
        StringBuilder out = new StringBuilder();
        // Rows are ordered by _id so that repeated calls list them in the same order and their
        // strings can be compared; a SQL NULL comes back from getString as null, which
        // StringBuilder appends as "null", so one row printed over {"status","position"} can read
        // "status=null,position=0\n", and no match gives "".
        try (Cursor c = resolver().query(uri, columns, column + "=?", new String[] { value }, "_id")) {
            while (c.moveToNext()) {
                for (int i = 0; i < columns.length; i++) {
                    out.append(columns[i]).append('=').append(c.getString(i)).append(i + 1 < columns.length ? "," : "\n");
                }
            }
        }
        return out.toString();
    }

    /**
     * Writes alternating column/value pairs, all as strings, to every row whose column equals
     * value; ("status", "downloaded", "position", "5000") sets two columns, and an odd number of
     * pairs throws ArrayIndexOutOfBoundsException at pairs[i + 1].
     */
    private static void update(Uri uri, String column, String value, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        resolver().update(uri, values, column + "=?", new String[] { value });
    }

    /** Titles in the Podcasts tab of a newly started MainActivity. */
    private static String podcastsTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(1));
        // A one-element array holds the found grid because the lambda below may only capture
        // effectively final locals.
        GridView[] grid = new GridView[1];
        // Waits until a grid backed by a PodcastCursorAdapter is in the view tree and its cursor
        // has loaded, since before that the adapter cannot list the stored podcasts.
        TestSupport.idleUntil(() -> (grid[0] = findPodcastGrid(main.getWindow().getDecorView())) != null
                && ((PodcastCursorAdapter) grid[0].getAdapter()).getCursor() != null);
        // Titles are joined with no separator, so "" means the tab lists no podcasts and a single
        // podcast gives exactly its title.
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < grid[0].getAdapter().getCount(); i++) {
            Cursor c = (Cursor) grid[0].getAdapter().getItem(i);
            titles.append(c.getString(c.getColumnIndex("title")));
        }
        return titles.toString();
    }

    /**
     * Depth-first search of the view tree that returns the first GridView backed by a
     * PodcastCursorAdapter, or null; a view that is not a ViewGroup fails the loop condition at
     * once, which ends that branch.
     */
    private static GridView findPodcastGrid(View v) {
        if (v instanceof GridView && ((GridView) v).getAdapter() instanceof PodcastCursorAdapter) {
            return (GridView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            GridView g = findPodcastGrid(((ViewGroup) v).getChildAt(i));
            if (g != null) {
                return g;
            }
        }
        return null;
    }

    @Test
    public void opensFromUrlExtraPcastLinkAndSharedText() throws Exception {
        String base = TestSupport.startServer();
        // The starlight feed has three episodes, so open waits for four list rows.
        Activity activity = open(new Intent().putExtra("url", base + "/feeds/starlight.xml"), 3);
        assertEquals("Starlight Science Hour", text(activity, R.id.textViewPodcastTitle));

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(base.replace("http", "pcast") + "/feeds/celllab.xml"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, base + "/feeds/codebreak.xml");
        Intent feedLink = new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/feeds/gadget.xml")).addCategory(Intent.CATEGORY_BROWSABLE);
        // Each of the three intents must resolve, through the manifest's intent filters, to
        // PodcastDetailActivity before it is opened.
        for (Intent intent : new Intent[] { link, shared, feedLink }) {
            assertEquals(PodcastDetailActivity.class.getName(),
                    RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        }
        assertEquals("The Cell Lab", text(open(link, 2), R.id.textViewPodcastTitle));
        assertEquals("Code Break", text(open(shared, 2), R.id.textViewPodcastTitle));
        assertEquals("Gadget Garage", text(open(feedLink, 2), R.id.textViewPodcastTitle));

        // Shared without text, or opened with no URL at all: nothing to show.
        for (Intent intent : new Intent[] { new Intent(Intent.ACTION_SEND).setType("text/plain"), new Intent() }) {
            // isFinishing being true right after setup shows the activity closed itself instead of
            // showing an empty screen.
            assertTrue(Robolectric.buildActivity(PodcastDetailActivity.class, intent).setup().get().isFinishing());
        }
    }

    @Test
    public void refreshKeepsOneRowPerPodcastAndEpisodeWithTheirState() throws Exception {
        String feed = TestSupport.startServer() + "/feeds/footnotes.xml";
        // The first open stores the podcast and its two episodes; their _id and url lines are
        // captured so the later refreshes can be checked for reused rows.
        open(new Intent().putExtra("url", feed), 2);
        String episodes = rows(EPISODES, "podcast_url", feed, "_id", "url");
        // The title is overwritten and subscribed and auto_update are set, to see which fields a
        // refresh restores from the feed and which it keeps.
        update(PODCASTS, "feed_url", feed, "title", "Old title", "subscribed", "1", "auto_update", "1");
        // The first line reads "_id=N,url=U"; taking the text from after the first "url=" up to
        // the newline yields U.
        String firstUrl = episodes.substring(episodes.indexOf("url=") + 4, episodes.indexOf('\n'));
        update(EPISODES, "url", firstUrl, "status", "downloaded", "position", "5000", "download_id", "7");

        // Two more opens refresh the same feed twice, so a duplicate insert on either pass would
        // show as extra rows.
        open(new Intent().putExtra("url", feed), 2);
        Activity activity = open(new Intent().putExtra("url", feed), 2);
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxAutoDownload)).isChecked());
        // Unchanged _id/url lines mean the episodes were updated in place, not deleted and
        // reinserted.
        assertEquals(episodes, rows(EPISODES, "podcast_url", feed, "_id", "url"));
        // The title is back to the feed's, while the subscription flags are kept.
        assertEquals("title=Footnotes of History,subscribed=1,auto_update=1\n",
                rows(PODCASTS, "feed_url", feed, "title", "subscribed", "auto_update"));
        // The first episode's download state survives the refresh; the second episode keeps its
        // untouched values.
        assertEquals("status=downloaded,position=5000,download_id=7\nstatus=null,position=0,download_id=0\n",
                rows(EPISODES, "podcast_url", feed, "status", "position", "download_id"));
    }

    @Test
    public void subscribeTickAutoDownloadThenUnsubscribeDeletesDownloads() throws Exception {
        String feed = TestSupport.startServer() + "/feeds/kitchen.xml";
        PodcastDetailActivity activity = open(new Intent().putExtra("url", feed), 2);
        shadowOf(activity).clickMenuItem(R.id.menu_subscribe);
        TestSupport.runStartedIntentServices();
        assertEquals("You are now subscribed to Kitchen Table Stories", ShadowToast.getTextOfLatestToast());
        CheckBox autoDownload = (CheckBox) activity.findViewById(R.id.checkBoxAutoDownload);
        // Waits until the auto download box is shown after subscribing before clicking it.
        TestSupport.idleUntil(() -> autoDownload.isShown());
        autoDownload.performClick();
        // The provider is polled for a row with auto_update = 1, because the write may land after
        // the click returns.
        TestSupport.idleUntil(() -> rows(PODCASTS, "auto_update", "1", "title").length() > 0);
        assertEquals("Kitchen Table Stories", podcastsTab());

        // the device's part: external storage holding a downloaded episode's file
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String episodes = rows(EPISODES, "podcast_url", feed, "url");
        // Offset 4 skips the "url=" prefix of the first line, leaving the first episode's media
        // URL.
        String url = episodes.substring(4, episodes.indexOf('\n'));
        // The path comes from the application's own mapping of episode and feed URL, so the file
        // sits where the unsubscribe is expected to delete it.
        File file = new File(YAPPApplication.getInstance().getDownloadedFileForPodcastEpisode(url, feed, true));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        update(EPISODES, "url", url, "status", "downloaded");

        shadowOf(activity).clickMenuItem(R.id.menu_unsubscribe);
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Confirms the unsubscribe dialog, then idles the main looper and runs the services so the
        // deletion finishes before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.runStartedIntentServices();
        assertFalse(file.exists());
        // Both episodes' status is cleared, and the Podcasts tab no longer lists the podcast.
        assertEquals("status=null\nstatus=null\n", rows(EPISODES, "podcast_url", feed, "status"));
        assertEquals("", podcastsTab());
    }

    @Test
    public void unreachableFeedShowsTheStoredPodcastAndSharesItWithoutHtml() throws Exception {
        String feed = TestSupport.startServer() + "/feeds/gone.xml";
        // Built directly rather than through open, since no episode count is awaited for a feed
        // that does not load.
        PodcastDetailActivity activity = Robolectric.buildActivity(PodcastDetailActivity.class,
                new Intent().putExtra("url", feed)).setup().get();
        TestSupport.runStartedIntentServices();
        // After the services run, the failed load has stored no podcast and the progress bar is
        // still showing.
        assertEquals("", rows(PODCASTS, "feed_url", feed, "title"));
        assertTrue(activity.findViewById(R.id.progressBar).isShown());

        ContentValues podcast = new ContentValues();
        podcast.put("feed_url", feed);
        podcast.put("title", "Gone Radio");
        podcast.put("description", "<p>Shows that <b>ended</b>.<img src=\"x.png\"/></p>");
        // Inserting the row straight into the provider lets the open screen pick it up without
        // being reopened, which idleUntil waits for.
        resolver().insert(PODCASTS, podcast);
        TestSupport.idleUntil(() -> "Gone Radio".equals(text(activity, R.id.textViewPodcastTitle)));
        // The paragraph, bold and image tags of the stored description are dropped, leaving only
        // its text.
        assertEquals("Shows that ended.", text(activity, R.id.textViewPodcastDescription));

        shadowOf(activity).clickMenuItem(R.id.menu_share);
        // The share action starts a chooser that wraps the ACTION_SEND intent, so the send intent
        // is read from EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Podcast: Gone Radio", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // trim allows surrounding whitespace in the shared text.
        assertEquals("Shows that ended.", share.getStringExtra(Intent.EXTRA_TEXT).trim());
    }
}
