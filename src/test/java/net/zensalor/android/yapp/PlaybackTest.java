/*
 * Exercises the player screen, the mini player and PlaybackService together, with Robolectric's
 * MediaPlayer shadow playing files whose duration and preparation delay seedEpisode registers. The
 * test registers itself on the Otto bus and records every event, and its helpers wait for the
 * latest PlaybackStatusEvent or error event. Service intents the app starts are not run on their
 * own here: deliver takes the next one and passes it to a single ServiceController, creating the
 * service only when none exists, so one instance persists across commands until a test destroys
 * it. Time moves through the main looper's clock.
 */
package net.zensalor.android.yapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.zensalor.android.yapp.activity.AudioEpisodePlayerActivity;
import net.zensalor.android.yapp.activity.MainActivity;
import net.zensalor.android.yapp.fragment.PlayerFragment;
import net.zensalor.android.yapp.model.PodcastEpisode;
import net.zensalor.android.yapp.model.otto.PlaybackErrorEvent;
import net.zensalor.android.yapp.model.otto.PlaybackPodcastEpisodeEvent;
import net.zensalor.android.yapp.model.otto.PlaybackStatusEvent;
import net.zensalor.android.yapp.provider.PodcastContract;
import net.zensalor.android.yapp.service.PlaybackService;
import net.zensalor.android.yapp.util.BusProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 11: the player screen, PlaybackService on Robolectric's MediaPlayer, and what drives it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * 600000 ms is ten minutes, shown as 10:00.
     */
    private static final int DURATION = 600000;
    private static final String PODCAST = "http://127.0.0.1/feeds/starlight.xml";
    private static final String EPISODE = "http://127.0.0.1/media/star1.mp3";

    /**
     * Events can be added while last() iterates; a copy-on-write list lets the iteration run
     * without a ConcurrentModificationException.
     */
    private final List<Object> mEvents = new CopyOnWriteArrayList<>();
    private ActivityController<?> mActivity;
    private Application mApp;
    private ServiceController<PlaybackService> mService;
    private MediaPlayer mPlayer;
    /**
     * Increases with each command passed to the service.
     */
    private int mStartId;

    /** Otto hands a subscriber of Object every event posted. */
    @Subscribe
    public void onEvent(Object event) {
        mEvents.add(event);
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Keeps the most recently created MediaPlayer, which at() and the seek checks read.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = player);
        // Unregistered in tearDown so this instance stops collecting events once its test ends.
        BusProvider.getInstance().register(this);
    }

    @After
    public void tearDown() {
        BusProvider.getInstance().unregister(this);
        closeActivity();
        if (mService != null) {
            mService.destroy(); // ends its worker and progress threads
        }
    }

    private Uri seedEpisode(int position) throws Exception {
        return seedEpisode(EPISODE, position, 0);
    }

    /** A downloaded episode; its file's duration and preparation time are the device's part. */
    private Uri seedEpisode(String url, int position, int preparationDelay) throws Exception {
        ContentValues podcast = new ContentValues();
        podcast.put("feed_url", PODCAST);
        podcast.put("title", "Starlight");
        mApp.getContentResolver().insert(PodcastContract.Podcasts.CONTENT_URI, podcast);
        ContentValues episode = new ContentValues();
        episode.put("url", url);
        episode.put("podcast_url", PODCAST);
        episode.put("title", "First Light");
        episode.put("status", "downloaded");
        episode.put("position", position);
        Uri uri = mApp.getContentResolver().insert(PodcastContract.Episodes.CONTENT_URI, episode);
        // The path the app uses for this episode's downloaded file; the file is created empty,
        // since the shadow supplies its media info.
        File file = new File(YAPPApplication.getInstance().getDownloadedFileForPodcastEpisode(url, PODCAST, true));
        file.getParentFile().mkdirs();
        file.createNewFile();
        // Registers the file's path with the shadow so a player set to it reports DURATION and
        // takes preparationDelay ms to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(DURATION, preparationDelay));
        return uri;
    }

    private void closeActivity() {
        if (mActivity != null) {
            // Takes the open screen through pause, stop and destroy, as leaving it would.
            mActivity.pause().stop().destroy();
        }
    }

    /** The user leaves the current screen for this one. */
    private <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        closeActivity();
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        mActivity = controller;
        return controller.get();
    }

    /** Opens the player on the episode's intent; the service it starts plays. */
    private AudioEpisodePlayerActivity openPlayer(Uri uri) {
        AudioEpisodePlayerActivity activity = start(AudioEpisodePlayerActivity.class,
                new Intent(mApp, AudioEpisodePlayerActivity.class).putExtra("uri", uri));
        deliver();
        waitForStatus(true);
        return activity;
    }

    /** Android's part: the next intent the app started goes to the service, made if needed. */
    private void deliver() {
        // Waits until the app starts a service, then drops older events so later waits see only
        // what this command causes.
        TestSupport.idleUntil(() -> shadowOf(mApp).peekNextStartedService() != null);
        mEvents.clear();
        Intent intent = shadowOf(mApp).getNextStartedService();
        // The first command creates the service; later ones reuse it with the new intent, as
        // Android keeps a running service.
        mService = mService == null ? Robolectric.buildService(PlaybackService.class, intent).create() : mService.withIntent(intent);
        mService.startCommand(0, ++mStartId);
    }

    private PlaybackStatusEvent waitForStatus(boolean playing) {
        TestSupport.idleUntil(() -> last(PlaybackStatusEvent.class) != null && last(PlaybackStatusEvent.class).isPlaying == playing);
        return last(PlaybackStatusEvent.class);
    }

    /**
     * Scans every recorded event and keeps the last one of the type, or null if there is none.
     */
    private <T> T last(Class<T> type) {
        T found = null;
        for (Object event : mEvents) {
            found = type.isInstance(event) ? type.cast(event) : found;
        }
        return found;
    }

    /** At the position, give or take the ms the clock moves between steps. */
    private boolean at(int position) {
        // A 1000 ms tolerance covers the small moves of the clock during idling and seeks.
        return Math.abs(mPlayer.getCurrentPosition() - position) < 1000;
    }

    private void advance(int ms) {
        // Moves the main looper's clock by ms and runs tasks due in that span, which also advances
        // the shadow player's position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private int savedPosition(Uri uri) {
        try (Cursor c = mApp.getContentResolver().query(uri, new String[] {"position"}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void playsFromSavedPositionAndPauseAndTheEndSavePosition() throws Exception {
        Uri uri = seedEpisode(65000);
        AudioEpisodePlayerActivity player = openPlayer(uri);
        View screen = player.findViewById(android.R.id.content);
        // 65000 ms shows as 1:05, so playback resumed from the saved position.
        TestSupport.idleUntil(() -> "1:05".equals(text(screen, R.id.textViewCurrentProgress)));
        assertEquals("10:00", text(screen, R.id.textViewDuration));
        // The first broadcast the app sent is a now-playing intent carrying the episode title.
        Intent nowPlaying = shadowOf(mApp).getBroadcastIntents().get(0);
        assertEquals("com.getpebble.action.NOW_PLAYING", nowPlaying.getAction());
        assertEquals("First Light", nowPlaying.getStringExtra("track"));
        assertNotNull(shadowOf((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());

        // Ten seconds past 65000 puts the player near 75000, the value the pause must report and
        // save.
        advance(10000);
        mEvents.clear();
        // A fresh playing status after the advance, so the pause below starts from the moved
        // position.
        waitForStatus(true);
        player.findViewById(R.id.buttonPlayPause).performClick();
        deliver();
        PlaybackStatusEvent paused = waitForStatus(false);
        assertEquals(75000, paused.position, 1000);
        assertEquals(75000, savedPosition(uri), 1000);

        player.findViewById(R.id.buttonPlayPause).performClick();
        deliver();
        waitForStatus(true);
        // Advancing by the whole duration plays to the end; the saved position becomes DURATION
        // and the service stops itself.
        advance(DURATION);
        TestSupport.idleUntil(() -> savedPosition(uri) == DURATION);
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
    }

    @Test
    public void skipButtonsAndSeekBarMoveThePlayer() throws Exception {
        AudioEpisodePlayerActivity player = openPlayer(seedEpisode(120000));
        // Forward skips 30000 ms, 120000 to 150000, and backward returns by the same amount.
        player.findViewById(R.id.buttonSkipForward).performClick();
        deliver();
        TestSupport.idleUntil(() -> at(150000));
        player.findViewById(R.id.buttonSkipBackward).performClick();
        deliver();
        TestSupport.idleUntil(() -> at(120000));
        // The seek bar's listener as a drag calls it.
        ((PlayerFragment) player.getSupportFragmentManager().findFragmentByTag("player_frag")).onProgressChanged((SeekBar) player.findViewById(R.id.seekBarProgress), 300000, true);
        // The drag's seek goes through the service like the buttons, so its intent must be
        // delivered too.
        deliver();
        TestSupport.idleUntil(() -> at(300000));

        // A progress tick while a slower seek runs does not start the playing player again.
        shadowOf(mPlayer).setSeekDelay(1000);
        player.findViewById(R.id.buttonSkipForward).performClick();
        deliver();
        // The shadow's pending seek is below 0 when none waits, so this waits until the seek is
        // queued.
        TestSupport.idleUntil(() -> shadowOf(mPlayer).getPendingSeek() >= 0);
        mEvents.clear();
        TestSupport.idleUntil(() -> last(PlaybackStatusEvent.class) != null);
        advance(1000);
        // No PlaybackPodcastEpisodeEvent after the tick means the playing player was not started
        // again.
        assertNull(last(PlaybackPodcastEpisodeEvent.class));
    }

    @Test
    public void anotherEpisodeToggledWhilePreparingPlaysAndOneLoadedWithoutPlayingStopsIt() throws Exception {
        Uri first = seedEpisode(0);
        openPlayer(first);
        String secondUrl = "http://127.0.0.1/media/star2.mp3";
        // The second episode takes 5000 ms to prepare, so the media-button toggle arrives while it
        // is still preparing.
        start(AudioEpisodePlayerActivity.class,
                new Intent(mApp, AudioEpisodePlayerActivity.class).putExtra("uri", seedEpisode(secondUrl, 0, 5000)));
        deliver();
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        deliver();
        // Once the service has handled the toggle: not started while it prepares.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("PlaybackService:WorkerThread") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        assertNull(last(PlaybackPodcastEpisodeEvent.class));
        // Steps the clock 1000 ms at a time until preparation ends and playing is reported.
        TestSupport.idleUntil(() -> {
            advance(1000);
            return last(PlaybackStatusEvent.class) != null && last(PlaybackStatusEvent.class).isPlaying;
        });

        // The service's intent to load the first episode without playing it stops the second.
        PodcastEpisode episode = new PodcastEpisode();
        episode.link = EPISODE;
        // Sent straight to the service with the first episode's URI, episode, file path and the
        // flag to load without playing.
        mService.withIntent(new Intent(mApp, PlaybackService.class).setAction(PlaybackService.SERVICE_PLAY_SINGLE)
                .putExtra(PlaybackService.SERVICE_PLAY_MODE, PlaybackService.SERVICE_PLAY_MODE_DOWNLOADED)
                .putExtra(PlaybackService.EXTRA_EPISODE_URI, first).putExtra(PlaybackService.EXTRA_EPISODE, episode)
                .putExtra(PlaybackService.EXTRA_FILE_LOCATION, YAPPApplication.getInstance().getDownloadedFileForPodcastEpisode(EPISODE, PODCAST, false))
                .putExtra(PlaybackService.EXTRA_START_BUT_DONT_PLAY, true)).startCommand(0, ++mStartId);
        TestSupport.idleUntil(() -> !mPlayer.isPlaying());
    }

    @Test
    public void hiddenUiShowsNotificationWithActionsForThePlayState() throws Exception {
        openPlayer(seedEpisode(0));
        // Hiding the UI leads the app to start a service command, which deliver passes on, and the
        // service then shows a foreground notification.
        mApp.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        deliver();
        TestSupport.idleUntil(() -> shadowOf(mService.get()).getLastForegroundNotification() != null);
        Notification playing = shadowOf(mService.get()).getLastForegroundNotification();
        assertEquals("Pause", playing.actions[0].title);
        assertEquals("Skip", playing.actions[1].title);

        // Sending the Pause action's PendingIntent starts the service again with that action,
        // hence the deliver.
        playing.actions[0].actionIntent.send();
        deliver();
        waitForStatus(false);
        // Notification id 1 is expected to show Play after pausing while keeping both actions.
        Notification paused = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Play", paused.actions[0].title);
        assertEquals(2, paused.actions.length);
    }

    @Test
    public void unplugMediaButtonAndPhoneCallPauseAndResume() throws Exception {
        openPlayer(seedEpisode(65000));
        // Audio becoming noisy, as when headphones are unplugged, pauses through the service.
        mApp.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        deliver();
        waitForStatus(false);
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        deliver();
        waitForStatus(true);

        advance(10000);
        mApp.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        deliver();
        TestSupport.idleUntil(() -> shadowOf(mService.get()).getLastForegroundNotification() != null);
        TelephonyManager phone = (TelephonyManager) mService.get().getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses playback; returning to idle below resumes it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        int position = waitForStatus(false).position;
        mEvents.clear();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Playing again 3 s back, once the player has finished that seek.
        TestSupport.idleUntil(() -> waitForStatus(true).position < position);
        // With a 500 ms tolerance, a pause near 75000 resumes near 72000.
        assertEquals(position - 3000, waitForStatus(true).position, 500);
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Pause", shadowOf(notifications).getNotification(1).actions[0].title);
    }

    @Test
    public void playAfterTheServiceEndedRecoversThroughTheErrorEvent() throws Exception {
        AudioEpisodePlayerActivity player = openPlayer(seedEpisode(65000));
        // Dropping the controller makes the next deliver create a new service with no episode
        // loaded.
        mService.destroy();
        mService = null;
        player.findViewById(R.id.buttonPlayPause).performClick();
        deliver();
        // The new service answers the toggle with an error event; the player then starts the
        // service again with its episode, which the second deliver passes on, resuming near 65000.
        TestSupport.idleUntil(() -> last(PlaybackErrorEvent.class) != null);
        deliver();
        assertEquals(65000, waitForStatus(true).position, 1000);
    }

    @Test
    public void miniPlayerOnMainScreenShowsEpisodeTogglesAndOpensPlayer() throws Exception {
        Uri uri = seedEpisode(0);
        openPlayer(uri);
        MainActivity main = start(MainActivity.class, new Intent(mApp, MainActivity.class));
        ViewGroup mini = (ViewGroup) main.findViewById(R.id.fragment_placeholder_mini_player);
        // The mini player's view appears only after its fragment is added, so wait for a child.
        TestSupport.idleUntil(() -> mini.getChildCount() > 0);
        assertEquals("First Light", text(mini, R.id.textViewEpisodeTitle));
        assertEquals("Starlight", text(mini, R.id.textViewPodcastTitle));
        mini.findViewById(R.id.buttonPlayPause).performClick();
        deliver();
        waitForStatus(false);
        // Tapping the details area opens the full player for the same episode uri.
        mini.findViewById(R.id.linearLayoutPlayerMiniDetails).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioEpisodePlayerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(uri, opened.getParcelableExtra("uri"));

        // A service that has ended answers the mini player's toggle with an error event; the mini
        // player has no episode of its own to start again.
        mService.destroy();
        mService = null;
        mini.findViewById(R.id.buttonPlayPause).performClick();
        deliver();
        TestSupport.idleUntil(() -> last(PlaybackErrorEvent.class) != null);
        // Idling after the error shows the mini player starts no further service, unlike the full
        // player in the previous test.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(mApp).peekNextStartedService());
    }
}
