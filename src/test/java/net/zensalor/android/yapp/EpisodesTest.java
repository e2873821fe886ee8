/*
 * Drives episode download, deletion, sharing and the main screen's two grids through the real
 * activities and fragments, against a feed served by TestSupport's server. Setup turns the feed
 * into podcast and episode rows and marks the podcast subscribed. Downloads run through
 * DownloadSingleEpisodeIntentService and Robolectric's DownloadManager, and deviceFinishes plays
 * the device's part by setting the request status, creating the file on success and broadcasting
 * completion. The helpers read and write episode rows by content URI, and showsButtons and grid
 * wait on the looper through TestSupport.idleUntil until the screen reaches an expected state
 * instead of assuming it already has.
 */
package net.zensalor.android.yapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.io.File;
import java.lang.reflect.Field;

import net.zensalor.android.yapp.activity.EpisodeDetailsActivity;
import net.zensalor.android.yapp.activity.MainActivity;
import net.zensalor.android.yapp.fragment.EpisodeDetailsDialogFragment;
import net.zensalor.android.yapp.fragment.GridAllEpisodesFragment;
import net.zensalor.android.yapp.fragment.YAPPGridFragment;
import net.zensalor.android.yapp.model.PodcastEpisode;
import net.zensalor.android.yapp.provider.PodcastContract;
import net.zensalor.android.yapp.service.DownloadSingleEpisodeIntentService;
import net.zensalor.android.yapp.service.PodcastRefreshUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EpisodesTest {

    private Context mContext;
    private DownloadManager mDm;
    private String mFeed;

    /**
     * Runs before each test: reports external storage as mounted, processes the feed into rows,
     * then sets subscribed on every podcast row, since that update has no selection.
     */
    @Before
    public void subscribeToFeed() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mContext = RuntimeEnvironment.getApplication();
        mDm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // The device's ids start at 1 (the shadow's at 0, which the app's rows use for "none").
        mDm.remove(mDm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/other"))));
        // The feed URL is also the podcast_url that episode() selects rows by.
        mFeed = TestSupport.startServer() + "/feeds/starlight.xml";
        PodcastRefreshUtil.processPodcast(mContext, mFeed);
        set(PodcastContract.Podcasts.CONTENT_URI, "subscribed", 1);
    }

    @Test
    public void downloadToCompletionShowsPlayAndDeleteAndTheEpisodesTabListsIt() throws Exception {
        Uri uri = episode(0);
        Activity details = details(uri, "Download");
        // The details fragment made from an episode object shows the same row.
        PodcastEpisode episode = new PodcastEpisode();
        // Only the id is set on the object, so the title check below shows the fragment loaded the
        // rest of the row by that id.
        episode.episode_id = (int) ContentUris.parseId(uri);
        EpisodeDetailsDialogFragment fromObject = EpisodeDetailsDialogFragment.getInstance(episode);
        fromObject.show(((FragmentActivity) details).getSupportFragmentManager(), "from_object");
        TestSupport.idleUntil(() -> fromObject.getView() != null
                && "Counting Moons".equals(((TextView) fromObject.getView().findViewById(R.id.textViewEpisodeTitle)).getText().toString()));
        fromObject.dismiss();
        // The click only starts an intent service; running it here makes the row's download_id
        // exist before deviceFinishes reads it.
        details.findViewById(R.id.buttonDownload).performClick();
        TestSupport.runStartedIntentServices();

        deviceFinishes(uri, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("downloaded", column(uri, "status"));
        showsButtons(details, "Delete Play");

        set(uri, "duration", 30000000);
        set(uri, "position", 22500000);
        // 22500000 of 30000000 is 0.75, so the date line must end in 75% PLAYED once the row
        // change reaches the screen.
        TestSupport.idleUntil(() -> text(details, R.id.textViewEpisodePubDate).matches("PUBLISHED .+ - 75% PLAYED"));

        // Tab 0 is the Episodes grid; a count of exactly 1 means only the downloaded episode is
        // listed.
        GridView grid = grid(tab(0), 1);
        assertEquals("Counting Moons", itemText(grid, 0, R.id.textViewEpisodeTitle));
        // The item click is expected to start the details screen for the same URI, read back from
        // the application's started-activity queue.
        grid.performItemClick(null, 0, grid.getItemIdAtPosition(0));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(uri, open.getParcelableExtra("episode_uri"));
    }

    @Test
    public void failedDownloadOffersDownloadAgain() throws Exception {
        Uri failed = episode(0);
        download(failed);
        deviceFinishes(failed, DownloadManager.STATUS_FAILED);
        assertEquals("failed", column(failed, "status"));
        details(failed, "Download");

        // A download DownloadManager no longer knows is offered again too.
        Uri lost = episode(1);
        download(lost);
        // Removing the request leaves the row's download_id pointing at an id DownloadManager no
        // longer knows.
        mDm.remove(Long.parseLong(column(lost, "download_id")));
        details(lost, "Download");
    }

    @Test
    public void deleteOneFromDetailsRemovesFileAndLeavesTheTab() throws Exception {
        Uri uri = episode(0);
        download(uri);
        deviceFinishes(uri, DownloadManager.STATUS_SUCCESSFUL);
        File file = file(uri);
        set(uri, "position", 5000);
        // Read before deleting, so the DownloadManager request for this id can be checked as gone
        // afterwards.
        long downloadId = Long.parseLong(column(uri, "download_id"));
        Activity details = details(uri, "Delete Play");

        details.findViewById(R.id.buttonDelete).performClick();
        confirm("Delete the downloaded episode Counting Moons?");
        TestSupport.runStartedIntentServices();

        assertFalse(file.exists());
        // The delete removes the file, the request and the status, yet the saved listening
        // position of 5000 stays.
        assertNull(shadowOf(mDm).getRequest(downloadId));
        assertNull(column(uri, "status"));
        assertEquals("5000", column(uri, "position"));
        showsButtons(details, "Download");
        // The grid's parent is the tab layout holding the empty-state text and the suggestions
        // button, both of which must show once nothing is downloaded.
        View tab = (View) grid(tab(0), 0).getParent();
        assertTrue(tab.findViewById(R.id.textViewEmpty).isShown() && tab.findViewById(R.id.buttonShowSuggested).isShown());
    }

    @Test
    public void deleteTwoByMultiSelectMostRecentlyPlayedFirst() throws Exception {
        Uri first = episode(0), second = episode(1);
        for (Uri uri : new Uri[] { first, second }) {
            download(uri);
            deviceFinishes(uri, DownloadManager.STATUS_SUCCESSFUL);
        }
        set(first, "last_played", System.currentTimeMillis() + 60000);

        // The first episode's last_played is set a minute ahead, making it the most recent and so
        // position 0 in the grid.
        YAPPGridFragment tab = tab(0);
        GridView grid = grid(tab, 2);
        assertEquals("Counting Moons", itemText(grid, 0, R.id.textViewEpisodeTitle));

        // A long click on item 0 starts selection mode; a plain click on item 1 then adds it,
        // giving two selected.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, grid.getItemIdAtPosition(0));
        grid.performItemClick(null, 1, grid.getItemIdAtPosition(1));
        // mMode is private, so reflection reads the fragment's current action mode.
        Field modeField = GridAllEpisodesFragment.class.getDeclaredField("mMode");
        modeField.setAccessible(true);
        ActionMode mode = (ActionMode) modeField.get(tab);
        assertEquals("2 episodes selected", mode.getTitle());
        mode.getMenu().performIdentifierAction(R.id.menu_delete_episodes, 0);
        ShadowLooper.idleMainLooper();
        // Choosing delete must end the action mode before the confirmation dialog is answered.
        assertNull(modeField.get(tab));
        confirm("Delete 2 downloaded episodes?");
        TestSupport.runStartedIntentServices();

        assertFalse(file(first).exists());
        assertFalse(file(second).exists());
        // The grid empties only after its data reloads following the deletion, which idleUntil
        // waits for.
        TestSupport.idleUntil(() -> grid.getAdapter().isEmpty());
    }

    @Test
    public void shareOffersTheEpisodeThroughAChooser() {
        Activity details = details(episode(0), "Download");
        // clickMenuItem fires the options item directly, without opening the menu.
        shadowOf(details).clickMenuItem(R.id.menu_share);

        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is podcast title, colon, episode title, then description and episode
        // url, each part separated by a blank line.
        assertEquals("Starlight Science Hour: Counting Moons\n\nHow many moons does Saturn have, and who is keeping count?\n\n"
                + column(episode(0), "url"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void podcastsTabShowsTheNewEpisodeCountOnlyWhenSetOn() {
        GridView grid = grid(tab(1), 1);
        assertEquals("Starlight Science Hour", itemText(grid, 0, R.id.textViewPodcastTitle));
        // Before the preference is set the count view is not visible.
        assertFalse(item(grid, 0).findViewById(R.id.textViewNewEpisodeCount).getVisibility() == View.VISIBLE);

        YAPPApplication.getInstance().getPrefs().edit().putBoolean("showNewEpisodeCount", true).commit();
        // A new item view is built after the commit, so it reflects the changed preference; 3 is
        // the count expected for this feed.
        View count = item(grid, 0).findViewById(R.id.textViewNewEpisodeCount);
        assertTrue(count.getVisibility() == View.VISIBLE && "3".equals(((TextView) count).getText().toString()));
    }

    /**
     * Returns the URI of the feed's nth episode, oldest first by pub_date; an n past the last row
     * leaves the cursor off the rows and getString throws.
     */
    private Uri episode(int n) {
        Cursor c = mContext.getContentResolver().query(PodcastContract.Episodes.CONTENT_URI, new String[] { "_id" },
                "podcast_url=?", new String[] { mFeed }, "pub_date ASC");
        c.moveToPosition(n);
        Uri uri = Uri.withAppendedPath(PodcastContract.Episodes.CONTENT_URI, c.getString(0));
        c.close();
        return uri;
    }

    /**
     * Reads one column of the row as a string; a null column returns null, which the delete test
     * relies on for a cleared status.
     */
    private String column(Uri uri, String column) {
        Cursor c = mContext.getContentResolver().query(uri, new String[] { column }, null, null, null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    /**
     * Updates the column on every row the uri matches; for Podcasts.CONTENT_URI that is every
     * podcast.
     */
    private void set(Uri uri, String column, long value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        mContext.getContentResolver().update(uri, values, null, null);
    }

    /**
     * The path the app derives for the episode's downloaded file from its url and podcast_url, the
     * same one deviceFinishes creates.
     */
    private File file(Uri uri) {
        return new File(YAPPApplication.getInstance().getDownloadedFileForPodcastEpisode(column(uri, "url"),
                column(uri, "podcast_url"), false));
    }

    /** As the Download button does. */
    private void download(Uri uri) throws Exception {
        // Sends the work the way the Download button does, then runs the started service so the
        // request exists when this returns.
        WakefulIntentService.sendWakefulWork(mContext,
                new Intent(mContext, DownloadSingleEpisodeIntentService.class).putExtra("episode_uri", uri));
        TestSupport.runStartedIntentServices();
    }

    /** The device's part: DownloadManager ends the download (writing the file on success) and broadcasts it. */
    private void deviceFinishes(Uri uri, int status) throws Exception {
        // download_id links the row to its DownloadManager request; its status is what the app
        // sees when it queries that id.
        long id = Long.parseLong(column(uri, "download_id"));
        shadowOf(shadowOf(mDm).getRequest(id)).setStatus(status);
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            File file = file(uri);
            // The file is created only on success, at the path the app looks for, with parent
            // folders made first.
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }
        // The completion broadcast is what the app reacts to; idling the main looper delivers it,
        // and the services it starts then run.
        mContext.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
        TestSupport.runStartedIntentServices();
    }

    /**
     * Opens the details screen for the episode and waits until exactly the given buttons are
     * shown.
     */
    private Activity details(Uri uri, String buttons) {
        Intent intent = new Intent(mContext, EpisodeDetailsActivity.class).putExtra("episode_uri", uri);
        Activity details = Robolectric.buildActivity(EpisodeDetailsActivity.class, intent).setup().get();
        showsButtons(details, buttons);
        return details;
    }

    /**
     * Joins the shown buttons' texts in the fixed order Stream, Download, Delete, Play with single
     * spaces, so "Delete Play" means only those two are visible.
     */
    private static void showsButtons(Activity a, String expected) {
        TestSupport.idleUntil(() -> {
            String visible = "";
            for (int id : new int[] { R.id.buttonStream, R.id.buttonDownload, R.id.buttonDelete, R.id.buttonPlay }) {
                TextView button = (TextView) a.findViewById(id);
                visible += button.isShown() ? " " + button.getText() : "";
            }
            return visible.trim().equals(expected);
        });
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The main screen with the Episodes (0) or Podcasts (1) tab selected. */
    private static YAPPGridFragment tab(int tab) {
        // Each call builds a new MainActivity; selecting the tab and idling lets the pager create
        // its fragment.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getSupportActionBar().setSelectedNavigationItem(tab);
        ShadowLooper.idleMainLooper();
        Fragment pager = main.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        // The pager's child fragments are taken by tab position, so this relies on them being
        // added in tab order.
        return (YAPPGridFragment) pager.getChildFragmentManager().getFragments().get(tab);
    }

    /**
     * Waits until the adapter is set and holds exactly count items, not just at least that many.
     */
    private static GridView grid(YAPPGridFragment tab, int count) {
        GridView grid = tab.getGridView();
        TestSupport.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
        return grid;
    }

    /**
     * Builds a fresh item view from the adapter instead of reading the grid's child, so it shows
     * the adapter's current data.
     */
    private static View item(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    private static String itemText(GridView grid, int position, int id) {
        return ((TextView) item(grid, position).findViewById(id)).getText().toString();
    }

    /**
     * Idling first lets the dialog show; the message must match exactly before the positive button
     * is pressed, and idling after lets its click handler run.
     */
    private static void confirm(String message) {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
