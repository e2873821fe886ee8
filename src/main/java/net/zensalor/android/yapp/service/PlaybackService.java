/*
 * Plays downloaded podcast episodes as a started service. Each start intent is queued to a worker
 * HandlerThread and dispatched by action in onHandleIntent, which prepares one MediaPlayer
 * asynchronously and leaves the start to onPrepared or onSeekComplete. isPrepared, seekToPosition,
 * mCurrentPlayable and mEpisode carry state between these steps, with the synchronized methods
 * sharing the service lock. While playing, a background thread posts PlaybackStatusEvent on the
 * Otto bus every 500 ms and saves position, duration and last-played time to the episode's content
 * URI at most every 5 s. Phone calls, audio focus changes, media buttons and the notification's
 * actions feed back into pause, resume, seek and stop.
 */
package net.zensalor.android.yapp.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;

import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.otto.Produce;

import java.io.File;
import java.io.IOException;

import net.zensalor.android.yapp.R;
import net.zensalor.android.yapp.activity.AudioEpisodePlayerActivity;
import net.zensalor.android.yapp.model.PodcastEpisode;
import net.zensalor.android.yapp.model.otto.PlaybackErrorEvent;
import net.zensalor.android.yapp.model.otto.PlaybackPodcastEpisodeEvent;
import net.zensalor.android.yapp.model.otto.PlaybackStatusEvent;
import net.zensalor.android.yapp.receiver.MusicIntentReceiver;
import net.zensalor.android.yapp.util.AudioFocusHelper;
import net.zensalor.android.yapp.util.BusProvider;
import net.zensalor.android.yapp.util.LogWrap;
import net.zensalor.android.yapp.util.MediaButtonHelper;
import net.zensalor.android.yapp.util.MusicFocusable;
import net.zensalor.android.yapp.util.RemoteControlClientCompat;
import net.zensalor.android.yapp.util.RemoteControlHelper;

/**
 * The service implements every MediaPlayer callback itself, so the single player created in
 * onCreate reports back to this instance; MusicFocusable lets AudioFocusHelper deliver focus gains
 * and losses.
 */
public class PlaybackService extends Service implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MusicFocusable {

	private static final String TAG = "PlaybackService";
	/**
	 * Actions, broadcasts and extras share this prefix. EXTRA_ERROR and SERVICE_ERROR_NAME build
	 * the same string, as do EXTRA_SEEK_TO and SERVICE_SEEK_TO; they stay apart only by being used
	 * as an extra key or as an action.
	 */
	private static final String SERVICE_PREFIX = "net.zensalor.android.yapp.service.PlaybackService.";	
	public static final String SERVICE_PAUSE = SERVICE_PREFIX + "PAUSE";
	public static final String SERVICE_RESUME_PLAYING = SERVICE_PREFIX + "RESUME_PLAYING";
	public static final String SERVICE_TOGGLE_PLAY = SERVICE_PREFIX	+ "TOGGLE_PLAY";
	public static final String SERVICE_BACK_30 = SERVICE_PREFIX + "BACK_30";
	public static final String SERVICE_FORWARD_30 = SERVICE_PREFIX + "FORWARD_30";
	public static final String SERVICE_TOGGLE_FOREGROUND_OFF = SERVICE_PREFIX + "TOGGLE_FOREGROUND_OFF";
	public static final String SERVICE_TOGGLE_FOREGROUND_ON = SERVICE_PREFIX + "TOGGLE_FOREGROUND_ON";

	public static final String SERVICE_PLAY_SINGLE = SERVICE_PREFIX + "PLAY_SINGLE";	
	public static final String SERVICE_SEEK_TO = SERVICE_PREFIX + "SEEK_TO";
	public static final String SERVICE_STOP_PLAYBACK = SERVICE_PREFIX + "STOP_PLAYBACK";

	/**
	 * Holds one of the two mode values below. Only SERVICE_PLAY_MODE_DOWNLOADED, compared ignoring
	 * case, leads to playback.
	 */
	public static final String SERVICE_PLAY_MODE = PlaybackService.SERVICE_PREFIX + "+PLAY_MODE";
	public static final String SERVICE_PLAY_MODE_STREAM = "mode_streaming";
	public static final String SERVICE_PLAY_MODE_DOWNLOADED = "mode_downloaded";

	public static final String SERVICE_CHANGE_NAME = SERVICE_PREFIX + "CHANGE";
	public static final String SERVICE_ERROR_NAME = SERVICE_PREFIX + "ERROR";
	public static final String SERVICE_CLOSE_NAME = SERVICE_PREFIX + "CLOSE";
	public static final String SERVICE_UPDATE_NAME = SERVICE_PREFIX + "UPDATE";

	public static final String EXTRA_DURATION = SERVICE_PREFIX + "DURATION";
	public static final String EXTRA_PODCAST_IMAGE = SERVICE_PREFIX + "PODCAST_IMAGE";
	public static final String EXTRA_PODCAST_TITLE = SERVICE_PREFIX + "PODCAST_TITLE";
	public static final String EXTRA_EPISODE_TITLE = SERVICE_PREFIX + "EPISODE_TITLE";
	public static final String EXTRA_IS_PLAYING = SERVICE_PREFIX + "IS_PLAYING";
	public static final String EXTRA_IS_PREPARED = SERVICE_PREFIX + "IS_PREPARED";
	public static final String EXTRA_ERROR = SERVICE_PREFIX + "ERROR";
	public static final String EXTRA_POSITION = SERVICE_PREFIX + "POSITION";
	/**
	 * This key, EXTRA_EPISODE_URI and EXTRA_EPISODE are unprefixed strings, so senders must use
	 * exactly these values.
	 */
	public static final String EXTRA_FILE_LOCATION = "file_location";

	public static final String EXTRA_KEEP_AUDIO_FOCUS = SERVICE_PREFIX + "KEEP_AUDIO_FOCUS";
	public static final String EXTRA_SEEK_TO = SERVICE_PREFIX + "SEEK_TO";
	public static final String EXTRA_START_BUT_DONT_PLAY = SERVICE_PREFIX + "START_BUT_DONT_PLAY";
	public static final String EXTRA_EPISODE_URI = "uri";
	public static final String EXTRA_DOWNLOADED = SERVICE_PREFIX + "DOWNLOADED";
	public static final String EXTRA_EPISODE = "episode";
	
	/**
	 * Set from each PLAY_SINGLE intent. The notification, remote controls, analytics and position
	 * saving all read its fields, and TOGGLE_PLAY and the foreground toggles only act once it is
	 * set.
	 */
	private PodcastEpisode mEpisode;
	/**
	 * Content URI of the episode row. updateEpisodePlaybackPosition writes to it, and the
	 * notification hands it back to the player activity.
	 */
	private Uri mEpisodeUri;
	/**
	 * Kept so resumePlaying re-prepares in the same mode. pause reads it to choose between
	 * stopping the player and pausing it.
	 */
	private boolean mIsStreaming = true;
	/**
	 * Path or URL last given to prepareAndPlay. A non-null value means there is something to
	 * resume, and PLAY_SINGLE compares it with the incoming file location to skip a repeated
	 * request.
	 */
	private String mCurrentPlayable;
	public static final float DUCK_VOLUME = 0.1f;
	/**
	 * Start id of the intent being handled, copied by ServiceHandler. stopSelfResult(startId)
	 * stops the service only if no newer start has arrived since.
	 */
	public int startId;

	protected int mLastPositionUpdate;	

	/**
	 * Progress loop created by each startPlaying; forceUpdateThreadToStop clears the flag below
	 * and interrupts it.
	 */
	private Thread updateProgressThread;
	private boolean mUpdateThreadShouldRun;

	private String currentAction;

	private Looper serviceLooper;
	private ServiceHandler serviceHandler;

	private AudioFocusHelper mAudioFocusHelper;
	private AudioFocus mAudioFocus;

	private ComponentName mMediaButtonReceiverComponent;

	private Intent lastChangeBroadcast;
	/**
	 * Set only when a call interrupts active playback, so the idle call state resumes only
	 * playback that the call paused.
	 */
	private boolean isPausedInCall;

	/**
	 * Wall-clock ms of the last database save. Because it starts at 0, the first progress tick
	 * saves at once.
	 */
	private long mLastPositionSaved;

	/**
	 * Set by the first successful start in play; onDestroy uses it to decide whether to clear the
	 * listeners before release.
	 */
	private boolean mediaPlayerHasStarted;

	private boolean mShouldStartButDontPlay;

	private PhoneStateListener telephonyListener;

	private TelephonyManager telephonyManager;

	/**
	 * Cover art from the image cache, null when it isn't cached. It is used as the notification's
	 * large icon and as the lock-screen artwork.
	 */
	private Bitmap mPodcastCoverArtFromCache;

	/**
	 * True from onPrepared until the next reset, stop or streaming pause. Player queries are gated
	 * on it so they aren't made while the player isn't prepared.
	 */
	private boolean isPrepared;	
	private Notification mNotification;

	/**
	 * Tracks startForeground; updateNotification re-posts the notification only while this is
	 * true.
	 */
	private boolean mIsInForeground;
	/**
	 * Set by a downloaded-mode pause and cleared by startPlaying. It keeps
	 * configAndStartMediaPlayer from restarting a player the user paused when focus returns.
	 */
	private boolean mIsPaused;
	protected Thread mPositionTrackerThread;

	private  AudioManager mAudioManager;

	private RemoteControlClientCompat mRemoteControlClientCompat;
	
	protected boolean mPositionTrackerThreadShouldRun = true;

	/**
	 * Runs on the worker looper, so intents are handled one at a time, in arrival order and off
	 * the main thread.
	 */
	private final class ServiceHandler extends Handler {

		@SuppressLint("HandlerLeak")
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Recorded before handling, so any stopSelfResult inside the handler uses this
			// intent's id.
			startId = msg.arg1;
			onHandleIntent((Intent)msg.obj);
		}

	}

	/**
	 * configAndStartMediaPlayer turns each value into a pause, the duck volume or full volume.
	 */
	enum AudioFocus {
		NoFocusNoDuck, // we don't have audio focus, and can't duck
		NoFocusCanDuck, // we don't have focus, but can play at a low volume
		// ("ducking")
		Focused // we have full audio focus
	}

	/**
	 * Milliseconds rewound when playback resumes after a call.
	 */
	protected static final int RESUME_REWIND_TIME = 3000;

	/**
	 * Returns null, so the service is driven only by startService intents, never by binding.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * A single player for the whole service life. prepareAndPlay resets it for each new source,
	 * and onDestroy releases it and sets it to null.
	 */
	private MediaPlayer mediaPlayer = null;

	/**
	 * Source given to the player: the playable path itself, or in streaming mode a loopback URL
	 * served by the proxy.
	 */
	private String playUrl;
	private StreamProxy proxy;


	@Override
	public void onCreate() {
		super.onCreate();		

		// Created once here, with all six callbacks pointing at this service.
		mediaPlayer = new MediaPlayer(); 
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);

		// Registration lets the @Produce methods answer new subscribers with the current episode
		// and status.
		BusProvider.getInstance().register(this);

		// Intents are handled on this thread rather than the main thread; onDestroy quits its
		// looper.
		HandlerThread thread = new HandlerThread("PlaybackService:WorkerThread");

		thread.start();

		serviceLooper = thread.getLooper();
		serviceHandler = new ServiceHandler(serviceLooper);


		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			telephonyListener = new PhoneStateListener() {

				@Override
				public void onCallStateChanged(int state, String incomingNumber) {

					switch (state) {
					// Ringing and an active call both pause playback, but only if it is playing,
					// and record that so the idle state knows to resume.
					case TelephonyManager.CALL_STATE_OFFHOOK:
					case TelephonyManager.CALL_STATE_RINGING:
						if (isPlaying()) {
							PlaybackService.this.pause(false);
							isPausedInCall = true;
						}
						break;

					case TelephonyManager.CALL_STATE_IDLE:
						if (isPausedInCall) {
							isPausedInCall = false;
							// Rewinds before restarting: a call at 65000 ms resumes at 62000 ms,
							// and a call at 2000 ms resumes at 0 because of the clamp.
							seekTo(Math.max(0, getPosition() - RESUME_REWIND_TIME));
							startPlaying();
							// Rebuilds the notification so its buttons show Pause again.
							updateNotification();
						}
						break;
					default:
					}
				}

			};

			telephonyManager.listen(telephonyListener,
					PhoneStateListener.LISTEN_CALL_STATE);
		}


		// Below Froyo there is no focus API, so no helper is made and focus counts as held.
		// tryToGetAudioFocus and giveUpAudioFocus then change nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
		} else {
			mAudioFocus = AudioFocus.Focused; // no focus feature, so we always "have" audio focus
		}

		// Media button broadcasts reach this receiver once setupRemoteControls registers it.
		mMediaButtonReceiverComponent = new ComponentName(this, MusicIntentReceiver.class);

	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// Only queues the intent with its start id; the work happens in onHandleIntent on the
		// worker thread.
		Message msg = serviceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		serviceHandler.sendMessage(msg);

		return Service.START_NOT_STICKY;
	}

	/**
	 * Dispatches by action. A null intent or action is logged and ignored, and an unknown action
	 * does nothing.
	 */
	protected void onHandleIntent(final Intent intent) {
		if (intent != null && intent.getAction() != null) {
			final String action = intent.getAction();			
			LogWrap.l("Playback service action received: " + action);

			if (action.equals(SERVICE_PLAY_SINGLE)) {

				// A repeated PLAY_SINGLE for the same file location is ignored, so the episode
				// isn't restarted. currentAction is only ever set to PLAY_SINGLE, so after the
				// first request only the location comparison decides.
				if (action.equals(currentAction) && mCurrentPlayable.equals(intent.getStringExtra(PlaybackService.EXTRA_FILE_LOCATION))) {
					LogWrap.l("Already playing this.. ");
				} else {
					currentAction = action;
					// Stays false, since only the downloaded branch below calls prepareAndPlay.
					boolean isStreaming = false;

					mEpisodeUri = intent.getExtras().getParcelable(EXTRA_EPISODE_URI);					
					mEpisode = intent.getExtras().getParcelable(EXTRA_EPISODE);		
					// Null when the art isn't cached; buildNotification then leaves out the large
					// icon.
					mPodcastCoverArtFromCache = new AQuery(this).getCachedImage(mEpisode.podcast_image);

					String playbackMode = intent.getStringExtra(SERVICE_PLAY_MODE);

					// Any other mode, including a missing extra, only logs. mEpisode and
					// currentAction are already updated, but nothing is prepared.
					if (SERVICE_PLAY_MODE_DOWNLOADED.equalsIgnoreCase(playbackMode)) {

						final String mediaURL = intent.getStringExtra(EXTRA_FILE_LOCATION);
						// A value above 0 makes onPrepared seek before starting.
						seekToPosition = intent.getIntExtra(EXTRA_SEEK_TO, 0);						
						// Read before prepareAndPlay, which consumes it.
						mShouldStartButDontPlay = intent.getBooleanExtra(EXTRA_START_BUT_DONT_PLAY, false);

						prepareAndPlay(mediaURL, isStreaming);
					} else {
						Log.e(TAG, "Episode streaming is disabled.");
					}
				}
			} else if (action.equals(SERVICE_TOGGLE_PLAY)) {				

				// No episode has been loaded yet, so an error event is posted instead of toggling.
				if (mEpisode == null) {					
					BusProvider.getInstance().post(new PlaybackErrorEvent());
				} else {

					if (isPlaying()) {
						pause(false);
					} else if(mCurrentPlayable != null) {
						resumePlaying();
					}					

					updateNotification();
				}
			} else if (action.equals(SERVICE_RESUME_PLAYING)) {				
				// Unlike TOGGLE_PLAY, this is not followed by a notification update.
				resumePlaying();
			} else if (action.equals(SERVICE_PAUSE)) {
				if (isPlaying()) {
					// Passed on to pause.
					boolean keepAudioFocus = intent.getBooleanExtra(EXTRA_KEEP_AUDIO_FOCUS, false);

					pause(keepAudioFocus);
				}
			}else if (action.equals(SERVICE_BACK_30)) {
				// Offsets are in ms and are added to the current position without clamping.
				// Nothing happens while the player is unprepared.
				seekRelative(-30000);
			} else if (action.equals(SERVICE_FORWARD_30)) {
				seekRelative(30000);
			} else if (action.equals(SERVICE_SEEK_TO)) {
				seekTo(intent.getIntExtra(EXTRA_SEEK_TO, 0));
			} else if (action.equals(SERVICE_STOP_PLAYBACK)) {
				// Removes the notification, then stops the service if this intent is the latest
				// start; the teardown happens in onDestroy.
				stopForeground(true);
				stopSelfResult(startId);
			} else if (action.equals(SERVICE_TOGGLE_FOREGROUND_ON)) {
				if (mEpisode != null ) {
					// Only acts once an episode is loaded, because the notification reads
					// mEpisode.
					setUpAsForeground("Playing", mPodcastCoverArtFromCache);
				}
			} else if (action.equals(SERVICE_TOGGLE_FOREGROUND_OFF)) {
				if (mEpisode != null ) {
					// Cleared so updateNotification stops re-posting the notification.
					mIsInForeground = false;
					stopForeground(true);
				}
			}
		} else {
			LogWrap.l("Null intent received");
		}
	}


	/**
	 * Called by every startPlaying. Media button registration repeats each time. The remote
	 * control client and its metadata are built only when no client exists, and prepareAndPlay
	 * clears the client for each new source. The lock-screen state is then set to playing.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void setupRemoteControls() {
		// Use the media button APIs (if available) to register ourselves for media button
		// events		
		MediaButtonHelper.registerMediaButtonEventReceiverCompat(
				mAudioManager, mMediaButtonReceiverComponent);		

		// Use the remote control APIs (if available) to set the playback state
		if (mRemoteControlClientCompat == null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
			// The pending intent sends media button presses to the same receiver component.
			// Metadata reads the player's duration, so it is correct only once the player is
			// prepared.
			mRemoteControlClientCompat = new RemoteControlClientCompat(
					PendingIntent.getBroadcast(this /*context*/,
							0 /*requestCode, ignored*/, mediaButtonIntent /*intent*/, 0 /*flags*/));
			RemoteControlHelper.registerRemoteControlClient(mAudioManager,
					mRemoteControlClientCompat);

			mRemoteControlClientCompat.setTransportControlFlags(
					RemoteControlClientCompat.FLAG_KEY_MEDIA_PLAY |
					RemoteControlClientCompat.FLAG_KEY_MEDIA_PAUSE |
					RemoteControlClientCompat.FLAG_KEY_MEDIA_STOP |
					RemoteControlClientCompat.FLAG_KEY_MEDIA_NEXT |
					RemoteControlClientCompat.FLAG_KEY_MEDIA_PREVIOUS);

			// Update the remote controls
			mRemoteControlClientCompat.editMetadata(true)
			.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, mEpisode.podcast_name)
			.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, mEpisode.title)
			.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION,mediaPlayer.getDuration())
			.putBitmap(
					RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK,
					mPodcastCoverArtFromCache)
					.apply();
		}

		// Callback to set correct state on the lock screen
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mRemoteControlClientCompat.setPlaybackState(RemoteControlClientCompat.PLAYSTATE_PLAYING);
		}
	}


	/**
	 * Records the source, then either parks it (start-but-don't-play) or resets the player and
	 * starts preparing it asynchronously, with playback continuing in onPrepared. Every call sends
	 * an analytics event, including resumes that re-prepare. Errors while setting up are only
	 * printed, which leaves isPrepared false, so later play and seek requests do nothing.
	 */
	public void prepareAndPlay(final String playable, final boolean isStreaming) {
		EasyTracker.getTracker().sendEvent("playback", "podcast", mEpisode.link, 0L);
		mIsStreaming = isStreaming;
		mCurrentPlayable = playable;
		
		// The flag is consumed once. mCurrentPlayable is still recorded, and any earlier episode is
		// stopped, so a later toggle or resume sees an unprepared player and comes back here to
		// prepare it for real.
		if (mShouldStartButDontPlay) {
			mShouldStartButDontPlay = false;
			forceUpdateThreadToStop();
			stop();
		} else {
			if (mIsStreaming) {
				// The file name is the text after the last slash: a playable ending in
				// /shows/ep42.mp3 gives ep42.mp3, used as the proxy's cache file.
				String fileName = mCurrentPlayable.substring(mCurrentPlayable.lastIndexOf('/')+1, mCurrentPlayable.length());

				proxy = new StreamProxy();
				final File outputLoc = new File(getCacheDir(), fileName);

				proxy.init(outputLoc.getAbsolutePath());
				proxy.start();
				// The player reads from the local proxy port, with the original location appended
				// as the path.
				playUrl = String.format("http://127.0.0.1:%d/%s",proxy.getPort(), mCurrentPlayable );
			} else {
				playUrl = playable;
			}

			// Dropping the client makes the next setupRemoteControls build a new one with this
			// episode's metadata. Done before prepareAsync, whose completion may already call it.
			mRemoteControlClientCompat = null;

			// The previous progress thread is stopped before the reset, so it isn't querying a
			// player that is changing state.
			forceUpdateThreadToStop();

			// The reset, isPrepared and the new source change together under the service lock,
			// which getPosition, isPlaying, the seeks and play also take.
			synchronized (this) {			
				LogWrap.l("reset: " + playUrl);
				mediaPlayer.reset();
				// Cleared together with the reset, so nothing queries the player until onPrepared
				// sets it again.
				isPrepared = false;
				
				try {
					mediaPlayer.setDataSource(playUrl);
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);				
					LogWrap.l("Preparing: " + playUrl);
					mediaPlayer.prepareAsync();
					LogWrap.l("Waiting for prepare");
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Returns 0 rather than asking an unprepared player.
	 */
	private synchronized int getPosition() {
		return isPrepared ? mediaPlayer.getCurrentPosition() : 0;

	}

	/**
	 * Position in ms to seek to after preparing. A streaming pause stores the paused position
	 * here, and each progress tick keeps it current, so a re-prepare resumes where playback
	 * stopped.
	 */
	private int seekToPosition;

	private synchronized boolean isPlaying() {
		return isPrepared && mediaPlayer.isPlaying();		
	}

	/**
	 * Clearing seekToPosition keeps onSeekComplete from treating this seek as the one that follows
	 * preparing.
	 */
	private synchronized void seekRelative(int pos) {
		if (isPrepared) {
			seekToPosition = 0;
			mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + pos);
		}
	}

	private synchronized void seekTo(int pos) {
		if (isPrepared) {			
			seekToPosition = 0;
			mediaPlayer.seekTo(pos);
		}
	}

	/**
	 * Returning false leaves info events unhandled.
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}


	/**
	 * Stops the progress thread, announces the stopped state, releases focus and stops the
	 * service. Returning false makes MediaPlayer also call onCompletion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "error playing.");

		forceUpdateThreadToStop();

		BusProvider.getInstance().post(producePlaybackStatusEvent());
		giveUpAudioFocus();
		stopForeground(true);
		stopSelfResult(startId);
		return false;
	}

	/**
	 * Waits at most 1 s for the thread to end. A thread still running after that exits when it
	 * next sees the cleared flag.
	 */
	private void forceUpdateThreadToStop() {
		LogWrap.l("Forcing update thread to stop.");
		mUpdateThreadShouldRun = false;
		if (updateProgressThread != null) {
			updateProgressThread.interrupt();
			try {
				updateProgressThread.join(1000);
			} catch (InterruptedException e) {
				Log.e(TAG, "", e);
			}
		}
	}
	

	/**
	 * Records a position equal to the duration, then removes the notification and stops the
	 * service.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		LogWrap.l("onCompletion");
		updateEpisodePlaybackPosition(mediaPlayer.getDuration(), mediaPlayer.getDuration());
		stopForeground(true);
		stopSelfResult(startId);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
			// Only a seek requested through seekToPosition in onPrepared starts playback. Seeks
			// through seekTo or seekRelative have already cleared it, and while playing a progress
			// tick may have set it again, so a playing player is not started twice.
			if (seekToPosition > 0 && !mp.isPlaying()) {
				seekToPosition = 0;
				
				startPlaying();
			}
	}

	/**
	 * Marks the player as ready and stores the duration on the episode. It then either seeks to
	 * seekToPosition, leaving the start to onSeekComplete, or starts at once.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		LogWrap.l("onPrepared");
		
		synchronized (PlaybackService.this) {
			if (mediaPlayer != null) {
				isPrepared = true;
			}	
		}				
		
		// pause later saves positions against this duration.
		mEpisode.duration = mp.getDuration();

		if (seekToPosition > 0) {
			LogWrap.l("Seeking to starting position: " + seekToPosition);
			mp.seekTo(seekToPosition);			
		} else {
			startPlaying();
		}
	}

	/**
	 * Requests focus only when it isn't already held. If the request is refused, the state is left
	 * unchanged and startPlaying still starts the player.
	 */
	private void tryToGetAudioFocus() {
		LogWrap.l("tryToGetAudioFocus");
		if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null
				&& mAudioFocusHelper.requestFocus()) {
			LogWrap.l("Focus granted.");
			mAudioFocus = AudioFocus.Focused;
		}
	}

	/**
	 * The state changes only when the helper confirms that focus was abandoned.
	 */
	private void giveUpAudioFocus() {
		if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null
				&& mAudioFocusHelper.abandonFocus()) {
			mAudioFocus = AudioFocus.NoFocusNoDuck;
		}
	}

	/**
	 * Does nothing unless the player is prepared and has a source. Each start announces the
	 * episode and its duration on the bus.
	 */
	private synchronized void play() {
		if (isPrepared && mCurrentPlayable != null) {						
			mediaPlayer.start();
			mediaPlayerHasStarted = true;
			
			BusProvider.getInstance().post(new PlaybackPodcastEpisodeEvent(mediaPlayer.getDuration(), mEpisode));
		}
	}

	

	/**
	 * Builds the notification from the current state and promotes the service with it under
	 * NOTIFICATION_ID, which updateNotification reuses to replace it.
	 */
	private void setUpAsForeground(final String text, final Bitmap largeIcon) {
		mIsInForeground = true;
		buildNotification(largeIcon);
		startForeground(NOTIFICATION_ID, mNotification);
	}
	
	private static final int NOTIFICATION_ID = 1;
	
	private void buildNotification(final Bitmap largeIcon) {
		// A unique action for each build keeps PendingIntent from reusing an earlier intent that
		// carries an older episode URI.
		Intent notificationIntent = new Intent(this, AudioEpisodePlayerActivity.class);		
		notificationIntent.putExtra(EXTRA_EPISODE_URI, mEpisodeUri);
		notificationIntent.setAction(System.currentTimeMillis() + "");

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

		builder.setOngoing(true);
		builder.setOnlyAlertOnce(true);
		// The title falls back to the episode title; both texts are HTML-decoded.
		if (mEpisode.podcast_name != null) {
			builder.setContentTitle("Playing " + Html.fromHtml(mEpisode.podcast_name));
		} else {
			builder.setContentTitle("Playing " + Html.fromHtml(mEpisode.title));
		}
		
		builder.setContentText(Html.fromHtml(mEpisode.title));
		builder.setWhen(System.currentTimeMillis());
		builder.setSmallIcon(R.drawable.ic_stat_yapp);
		builder.setContentIntent(pendingIntent);

		if (largeIcon != null) {

			Bitmap scaledBitmap;
			// From Honeycomb on, the art is scaled to the system's large icon size.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				scaledBitmap = getScaledLargeBitmap(largeIcon);
			} else {
				scaledBitmap = largeIcon;
			}

			builder.setLargeIcon(scaledBitmap);
		}
		
		Intent playbackServiceIntent = new Intent(this, PlaybackService.class);

		// While playing, the notification offers Pause and Skip; otherwise it offers Play and a
		// close button. Each is a service PendingIntent with request code 0 and
		// FLAG_UPDATE_CURRENT, told apart by its action.
		if (isPlaying()) {
			playbackServiceIntent.setAction(SERVICE_TOGGLE_PLAY);									
			
			PendingIntent pendingIntentCancel = PendingIntent.getService(this, 0, playbackServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);						
			builder.addAction(android.R.drawable.ic_media_pause, "Pause", pendingIntentCancel);
			
			Intent playbackSkipServiceIntent = new Intent(this, PlaybackService.class);			
			playbackSkipServiceIntent.setAction(SERVICE_FORWARD_30);									
			
			PendingIntent pendingIntentForward = PendingIntent.getService(this, 0, playbackSkipServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);						
			builder.addAction(android.R.drawable.ic_media_ff, "Skip", pendingIntentForward);
			
		} else {			
			playbackServiceIntent.setAction(SERVICE_TOGGLE_PLAY);									
			
			PendingIntent pendingIntentPlay = PendingIntent.getService(this, 0, playbackServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);						
			builder.addAction(android.R.drawable.ic_media_play, "Play", pendingIntentPlay);

			playbackServiceIntent.setAction(SERVICE_STOP_PLAYBACK);									
			PendingIntent pendingIntentStop = PendingIntent.getService(this, 0, playbackServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);						
			builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "", pendingIntentStop);
		}

		mNotification = builder.build();
	}
	
	/**
	 * Always rebuilds mNotification, so a later setUpAsForeground also uses the current state.
	 */
	private void updateNotification() {
		buildNotification(mPodcastCoverArtFromCache);
		if (mIsInForeground) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Replaces the foreground notification. Nothing is posted when not in foreground.
			mNotificationManager.notify(NOTIFICATION_ID, mNotification);			
		}
		
	}

	/**
	 * Scales without filtering to the platform's large icon width and height, which ignores the
	 * source's aspect ratio.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private Bitmap getScaledLargeBitmap(final Bitmap largeIcon) {
		Resources res = getResources();

		final int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
		final int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);

		return Bitmap.createScaledBitmap(largeIcon, width, height, false);
	}

	/**
	 * Order matters: focus first, then the now-playing broadcast and the remote controls, which
	 * read mEpisode and the player's duration, then the start, then a new progress thread. Callers
	 * are onPrepared, onSeekComplete, resumePlaying and the call listener.
	 */
	private void startPlaying() {
		mIsPaused = false;
		tryToGetAudioFocus();
				
		sendMusicUpdateToPebble();
		
		setupRemoteControls();
		
		play();																		

		mUpdateThreadShouldRun = true;
		updateProgressThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Ticks every 500 ms. The flag is checked after each update, so one last status is
				// posted after a stop request, and an interrupt during the sleep ends the loop at
				// once.
				while (true) {
					updateProgress();

					if (!mUpdateThreadShouldRun) {
						break;
					}

					try {
						Thread.sleep(500);
					} catch (InterruptedException ignore) {							
						break;
					}						
				}
			}

		});

		updateProgressThread.start();	
	}
	
	
	/**
	 * Broadcasts a now-playing intent with a fixed artist string, the podcast name as album and
	 * the episode title as track.
	 */
	public void sendMusicUpdateToPebble(){
		final Intent i = new Intent("com.getpebble.action.NOW_PLAYING");
	    i.putExtra("artist", "YAPP");
	    i.putExtra("album", mEpisode.podcast_name);
	    i.putExtra("track", mEpisode.title);
	    
	    sendBroadcast(i);
	}
	
	/**
	 * A streaming pause stops both the proxy and the player and keeps the position in
	 * seekToPosition, so resuming re-prepares and seeks. A downloaded pause just pauses the
	 * player. The lock screen is set to paused in both cases.
	 */
	private synchronized void pause(boolean keepFocus) {
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && mRemoteControlClientCompat != null) {
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClientCompat.PLAYSTATE_PAUSED);                 
        }
		if (isPrepared) {

			if (mIsStreaming) {
				isPrepared = false;
				
				if (proxy != null) {
					proxy.stop();
					proxy = null;	
				}					

				seekToPosition = mediaPlayer.getCurrentPosition();
								
				mediaPlayer.stop();
			} else {
				mPositionTrackerThreadShouldRun = false;
				mediaPlayer.pause();
				mIsPaused = true;				
			}			


		}

		forceUpdateThreadToStop();
		updateNotification();
		// Saves seekToPosition, which the progress tick or the streaming branch above kept
		// current, against the duration from onPrepared.
		updateEpisodePlaybackPosition(seekToPosition, mEpisode.duration);

		// Announces the paused state. After a streaming pause this reports not playing at position
		// 0, because isPrepared is now false.
		BusProvider.getInstance().post(producePlaybackStatusEvent());
	}


	/**
	 * A prepared player, as after a downloaded pause, restarts directly. An unprepared one, as
	 * after a streaming pause or start-but-don't-play, is prepared again in the same mode.
	 */
	private void resumePlaying() {		
		if (mCurrentPlayable != null) {
			if (isPrepared) {
				startPlaying();
			} else {
				prepareAndPlay(mCurrentPlayable, mIsStreaming);							
			}	
		}
	}
	
	/**
	 * Releases focus and, if the player is prepared, stops the proxy and the player. A stopped
	 * player must go through prepareAndPlay's reset before it can play again.
	 */
	private synchronized void stop() {
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && mRemoteControlClientCompat != null) {
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClientCompat.PLAYSTATE_STOPPED);
        }
		giveUpAudioFocus();
		
		if (isPrepared) {
			isPrepared = false;
			
			if (proxy != null) {
				proxy.stop();
				proxy = null;	
			}
						
			mediaPlayer.stop();	
		}
	}


	/**
	 * Teardown order: leave the bus so no producer is called, stop playback, stop listening to
	 * calls, unregister media buttons and the remote control client, end the progress thread,
	 * release the player, quit the worker looper, then remove the notification and broadcast
	 * SERVICE_CLOSE_NAME.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		BusProvider.getInstance().unregister(this);
		stop();
		giveUpAudioFocus();
		if (telephonyManager != null) {
			telephonyManager.listen(telephonyListener, PhoneStateListener.LISTEN_NONE);
		}
		mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponent);
		if (mRemoteControlClientCompat != null) {
			mAudioManager.unregisterRemoteControlClient(mRemoteControlClientCompat.getRemoteControlClient());
		}
		if (updateProgressThread != null) {
			updateProgressThread.interrupt();
			try {
				updateProgressThread.join(1000);
			} catch (InterruptedException e) {					
				e.printStackTrace();
			}				
		}

			synchronized (PlaybackService.this) {
				if (mediaPlayer != null) {

					// A player that never started first has its listeners cleared, so no callback
					// reaches this destroyed service. It is released either way.
					if(mediaPlayerHasStarted) {
						mediaPlayer.release();
					} else {

						mediaPlayer.setOnBufferingUpdateListener(null);
						mediaPlayer.setOnCompletionListener(null);
						mediaPlayer.setOnErrorListener(null);
						mediaPlayer.setOnInfoListener(null);
						mediaPlayer.setOnPreparedListener(null);
						mediaPlayer.setOnSeekCompleteListener(null);
						mediaPlayer.release();
					}

					// Set to null so updateProgress and onPrepared's check see that the player is
					// gone.
					mediaPlayer = null;

				}
			}
		

		// Quitting the looper drops any intents still queued.
		serviceLooper.quit();			
		stopForeground(true);

		if (lastChangeBroadcast != null ) {
			getApplicationContext().removeStickyBroadcast(lastChangeBroadcast);
		}		
		
		getApplicationContext().sendBroadcast(new Intent(SERVICE_CLOSE_NAME));
	}



	/**
	 * Runs on the progress thread. Each tick posts the playing flag and position, or a not-playing
	 * status at 0 while unprepared. It saves to the database at most every 5000 ms: ticks at 0,
	 * 500, … 5000 ms save at 0 and at 5000.
	 */
	private void updateProgress() {		
		if (mediaPlayer != null) {

			if (isPrepared) {
				if (System.currentTimeMillis() - mLastPositionSaved >= 5000) {
					mLastPositionUpdate = mediaPlayer.getCurrentPosition();
					updateEpisodePlaybackPosition(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
					mLastPositionSaved = System.currentTimeMillis();
				}

				// Keeps seekToPosition at the live position for pause and for a streaming
				// re-prepare; onSeekComplete ignores it while playing.
				seekToPosition = mediaPlayer.getCurrentPosition();				

				BusProvider.getInstance().post(new PlaybackStatusEvent(mediaPlayer.isPlaying(), seekToPosition));	
			} else {
				BusProvider.getInstance().post(new PlaybackStatusEvent(false, 0));
			}
		}				
	}

	/**
	 * When focus returns, the volume is restored and the player restarts unless the user paused
	 * it.
	 */
	@Override
	public void onGainedAudioFocus() {
		mAudioFocus = AudioFocus.Focused;		

		// resume/speedup playback
		configAndStartMediaPlayer();
	}

	/**
	 * Every loss is recorded as NoFocusNoDuck, so a playing player is paused rather than ducked.
	 */
	@Override
	public void onLostAudioFocus(boolean canDuck) {
		mAudioFocus = AudioFocus.NoFocusNoDuck;

		if (mediaPlayer != null && isPlaying()) {
			configAndStartMediaPlayer();
		}				
	}



	/**
	 * Applies the focus state directly to the player without going through pause, so mIsPaused and
	 * the notification stay unchanged. A focus pause is therefore undone by onGainedAudioFocus.
	 */
	void configAndStartMediaPlayer() {
		if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
			// If we don't have audio focus and can't duck, we have to pause
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();				
			}
		} else { // we have audio focus:

			// If we were playing when we lost focus, we need to resume playing.

			if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
				mediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME); // we'll be relatively quiet
			} else {
				mediaPlayer.setVolume(1.0f, 1.0f); // we can be loud	
			}				

			if (!mediaPlayer.isPlaying() && !mIsPaused) {
				mediaPlayer.start();
			} 		
		}
	}

	/**
	 * Otto calls this for each new subscriber. Returning null while unprepared means no event is
	 * delivered.
	 */
	@Produce
	public PlaybackPodcastEpisodeEvent producePodcastEpisodeEvent() {				
		if (isPrepared) {
			return new PlaybackPodcastEpisodeEvent(mediaPlayer.getDuration(), mEpisode);
		} else {
			return null;
		}
	}

	/**
	 * Also posted directly after a pause and after an error.
	 */
	@Produce
	public PlaybackStatusEvent producePlaybackStatusEvent() {
		PlaybackStatusEvent retVal = null;
		if (isPrepared) {
			retVal = new PlaybackStatusEvent(mediaPlayer.isPlaying(), mediaPlayer.getCurrentPosition());
		} else {
			retVal = new PlaybackStatusEvent(false, 0);
		}

		return retVal;
	}

	/**
	 * Writes the position, the duration and the current time as last_played to the episode row. A
	 * duration of 0 or less is only logged.
	 */
	private void updateEpisodePlaybackPosition(final int position,	final int duration) {		
		if (duration > 0 ) {
			ContentValues contentValues = new ContentValues(3);  			  	        
			contentValues.put("position", position);
			contentValues.put("duration", duration);  			        
			contentValues.put("last_played", System.currentTimeMillis());  	  			  

			getContentResolver().update(mEpisodeUri, contentValues, null, null);			
		} else {
			Log.e(TAG, "Service attempting to record a duration of " + duration);
		}
	}


}
