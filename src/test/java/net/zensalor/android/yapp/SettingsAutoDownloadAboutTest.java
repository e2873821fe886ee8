/*
 * Robolectric tests for the settings screen, the daily auto-download alarm, the auto-download
 * service run and the About dialog. Tests seed the provider with podcast and episode rows through
 * the podcast and episode helpers, reach a settings fragment with open, and tap its rows with
 * click. They then check stored preferences, toasts, the scheduled alarm, DownloadManager requests
 * and notifications. assertDailyAlarmAt checks the next alarm held by mAlarms against an hour of
 * the day.
 */
package net.zensalor.android.yapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Calendar;

import net.zensalor.android.yapp.activity.MainActivity;
import net.zensalor.android.yapp.activity.PrefsActivity;
import net.zensalor.android.yapp.provider.PodcastContract;
import net.zensalor.android.yapp.service.AutoDownloadIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAutoDownloadAboutTest {

    private final Context mApp = RuntimeEnvironment.getApplication();
    private final AlarmManager mAlarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void settingsFromOverflowShowsBothHeadersAndEachFragmentItsPreferences() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The settings menu item only starts an intent; the test reads it back from the shadow and
        // builds PrefsActivity with it.
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListAdapter headers = prefs.getListAdapter();
        assertEquals(2, headers.getCount());
        assertEquals("Auto download", ((PreferenceActivity.Header) headers.getItem(0)).getTitle(prefs.getResources()));
        assertEquals("Advanced", ((PreferenceActivity.Header) headers.getItem(1)).getTitle(prefs.getResources()));

        // Header 0 opens the auto download fragment: enabled by default, midnight schedule, a 100
        // MB free-space default and a start-now entry.
        PreferenceFragment auto = open(0);
        assertTrue(((CheckBoxPreference) auto.findPreference("autoDownloadEpisodesEnabled")).isChecked());
        assertEquals("Download new episodes daily at Midnight", auto.findPreference("autoDownloadEpisodesSchedule").getSummary());
        assertEquals("100", ((EditTextPreference) auto.findPreference("autoDownloadEpisodesFreeSpace")).getText());
        assertNotNull(auto.findPreference("startAutoDownloadService"));

        // Header 1 carries the advanced keys and the version, and no auto download key, as checked
        // for one of them.
        PreferenceFragment advanced = open(1);
        for (String key : new String[] {"useItunesForSearch", "enablePowerScroll", "showNewEpisodeCount",
                "shorten_episode_titles", "episodeShowAsDialog", "updatePodcastTimeStampOnRefresh"}) {
            assertNotNull(key, advanced.findPreference(key));
        }
        assertEquals("1.0 (Build 1)", advanced.findPreference("version").getSummary());
        assertNull(advanced.findPreference("autoDownloadEpisodesEnabled"));
    }

    @Test
    public void autoDownloadOffCancelsTheAlarmAndOnSchedulesItAtTheStoredHour() {
        // The hour is stored as a string before MainActivity starts, so the alarm scheduled at
        // startup must use hour 3.
        YAPPApplication.getInstance().getPrefs().edit().putString("autoDownloadEpisodesSchedule", "3").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertDailyAlarmAt(3);
        PreferenceFragment auto = open(0);

        // The first tap turns auto download off: the flag clears, every alarm is removed and a
        // toast confirms.
        click(auto, "autoDownloadEpisodesEnabled");
        assertFalse(YAPPApplication.getInstance().isAutoDownloadServiceEnabled());
        assertTrue(shadowOf(mAlarms).getScheduledAlarms().isEmpty());
        assertEquals("Auto Download canceled.", ShadowToast.getTextOfLatestToast());

        // The second tap turns it back on and reschedules at the stored hour, not at the midnight
        // default.
        click(auto, "autoDownloadEpisodesEnabled");
        assertTrue(YAPPApplication.getInstance().isAutoDownloadServiceEnabled());
        assertEquals("Auto Download scheduled for 3 AM.", ShadowToast.getTextOfLatestToast());
        assertDailyAlarmAt(3);
    }

    @Test
    public void scheduleChangeStoresTheHourReschedulesAndShowsItInTheSummary() {
        PreferenceFragment auto = open(0);
        Preference schedule = auto.findPreference("autoDownloadEpisodesSchedule");
        // The schedule row opens a list dialog; item 4 stores "18", which the toast and summary
        // show as 6 PM and the alarm uses as hour 18.
        click(auto, "autoDownloadEpisodesSchedule");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        // Idling lets the choice be saved and the alarm rescheduled before the checks.
        ShadowLooper.idleMainLooper();

        assertEquals("18", YAPPApplication.getInstance().getPrefs().getString("autoDownloadEpisodesSchedule", null));
        assertEquals("Auto Download scheduled for 6 PM.", ShadowToast.getTextOfLatestToast());
        assertEquals("Download new episodes daily at 6 PM", schedule.getSummary());
        assertDailyAlarmAt(18);
    }

    @Test
    public void alarmRunRefreshesAutoDownloadPodcastsAndEnqueuesEachNewestEpisodeNotYetDownloaded() throws Exception {
        String base = TestSupport.startServer();
        // Arguments are subscribed then auto_update: starlight and kitchen have both, celllab is
        // only subscribed and codebreak only auto-updated, so only the first two are downloaded
        // from.
        podcast(base, "starlight", 1, 1);
        podcast(base, "kitchen", 1, 1);
        podcast(base, "celllab", 1, 0);
        podcast(base, "codebreak", 0, 1);
        // starlight-3 is already downloaded and starlight-2 is downloading, so for starlight the
        // service must pass over both and enqueue starlight-1; kitchen has no stored episodes, so
        // kitchen-2 can only come from refreshing its feed.
        episode(base, "starlight", "starlight-3.mp3", "downloaded");
        episode(base, "starlight", "starlight-2.mp3", "downloading");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Setting up MainActivity schedules the alarm; sending its PendingIntent fires the alarm
        // by hand.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(mAlarms).getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(AutoDownloadIntentService.class.getName(),
                TestSupport.runStartedIntentServices().get(0).getComponent().getClassName());

        DownloadManager dm = (DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly two requests, one for each podcast that is both subscribed and auto-updated.
        assertEquals(2, shadowOf(dm).getRequestCount());
        // Each enqueued episode is marked downloading, and its download_id names the
        // DownloadManager request for its own media URL.
        for (String url : new String[] {base + "/media/starlight-1.mp3", base + "/media/kitchen-2.mp3"}) {
            Cursor c = mApp.getContentResolver().query(PodcastContract.Episodes.CONTENT_URI, new String[] {"status", "download_id"},
                    "url=?", new String[] {url}, null);
            assertTrue(c.moveToFirst());
            assertEquals("downloading", c.getString(0));
            assertEquals(url, shadowOf(shadowOf(dm).getRequest(c.getLong(1))).getUri().toString());
            c.close();
        }
    }

    @Test
    public void startNowBelowTheFreeSpaceLimitEnqueuesNothingAndNotifies() throws Exception {
        String base = TestSupport.startServer();
        podcast(base, "kitchen", 1, 1);
        episode(base, "kitchen", "kitchen-2.mp3", null);
        // Usable space in MB, floored by integer division, plus one, so the limit is always above
        // what is free: 512.7 MB usable becomes 512 and gives "513".
        String limit = String.valueOf(mApp.getExternalFilesDir(null).getUsableSpace() / (1024 * 1024) + 1);

        PreferenceFragment auto = open(0);
        EditTextPreference freeSpace = (EditTextPreference) auto.findPreference("autoDownloadEpisodesFreeSpace");
        // Two values are saved in turn, 200 then the computed limit, so the summary must follow
        // the last one saved.
        for (String value : new String[] {"200", limit}) {
            click(auto, "autoDownloadEpisodesFreeSpace");
            freeSpace.getEditText().setText(value);
            ((AlertDialog) freeSpace.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Keep at least " + limit + " MB free", freeSpace.getSummary());

        // Start now starts one service; with free space below the limit it enqueues nothing and
        // posts a notification naming the limit.
        click(auto, "startAutoDownloadService");
        assertEquals(1, TestSupport.runStartedIntentServices().size());
        DownloadManager dm = (DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(dm).getRequestCount());
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Auto download skipped", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(limit + " MB limit"));
    }

    @Test
    public void aboutFromOverflowShowsTheAppNameAndVersion() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // About opens straight from the overflow menu as a dialog titled About, with the app name
        // and version as its message.
        shadowOf(main).clickMenuItem(R.id.menu_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals("About", shadowOf(about).getTitle());
        assertEquals("YAPP version 1.0", shadowOf(about).getMessage());
    }

    /** Opens the settings screen of header index as the headers would: PrefsActivity with the fragment and its arguments. */
    private PreferenceFragment open(int index) {
        // The first PrefsActivity only supplies its header list; onBuildStartFragmentIntent builds
        // the intent a header tap would, and a second PrefsActivity started with it hosts the
        // fragment, taken as the first one in its fragment manager.
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        PreferenceActivity.Header header = (PreferenceActivity.Header) prefs.getListAdapter().getItem(index);
        Intent intent = prefs.onBuildStartFragmentIntent(header.fragment, header.fragmentArguments, 0, 0);
        PrefsActivity screen = Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
        return (PreferenceFragment) screen.getFragmentManager().getFragments().get(0);
    }

    /** Taps the preference's row in the fragment's list. */
    private static void click(PreferenceFragment fragment, String key) {
        // The row is matched by identity against the fragment's own Preference object and clicked
        // with a null view; idling the main looper lets dialogs, toasts and preference listeners
        // run before the caller checks them, and a key that is not listed ends in an
        // AssertionError.
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        Preference preference = fragment.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, 0);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(key + " not shown");
    }

    /**
     * Checks that the next scheduled alarm repeats every INTERVAL_DAY and fires at hour:00 within
     * the next 25 hours; for hour 3 at 04:00 now, the trigger is 03:00 the next day, a wait of 23
     * hours.
     */
    private void assertDailyAlarmAt(int hour) {
        ScheduledAlarm alarm = shadowOf(mAlarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        long wait = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(wait > 0 && wait <= AlarmManager.INTERVAL_DAY + AlarmManager.INTERVAL_HOUR);
    }

    /**
     * Inserts a podcast whose feed_url is base + "/feeds/" + id + ".xml" and whose title is the
     * id, so "starlight" gives base/feeds/starlight.xml; subscribed and auto_update take 1 or 0.
     */
    private void podcast(String base, String id, int subscribed, int autoUpdate) {
        ContentValues v = new ContentValues();
        v.put("feed_url", base + "/feeds/" + id + ".xml");
        v.put("title", id);
        v.put("subscribed", subscribed);
        v.put("auto_update", autoUpdate);
        mApp.getContentResolver().insert(PodcastContract.Podcasts.CONTENT_URI, v);
    }

    /**
     * Inserts an episode linked by podcast_url to that same feed URL, with url base + "/media/" +
     * media and the file name as title; a null status is stored as SQL NULL.
     */
    private void episode(String base, String podcast, String media, String status) {
        ContentValues v = new ContentValues();
        v.put("podcast_url", base + "/feeds/" + podcast + ".xml");
        v.put("url", base + "/media/" + media);
        v.put("title", media);
        v.put("status", status);
        mApp.getContentResolver().insert(PodcastContract.Episodes.CONTENT_URI, v);
    }
}
