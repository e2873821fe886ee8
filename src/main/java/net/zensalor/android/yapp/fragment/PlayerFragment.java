/*
 * Plays one podcast episode through PlaybackService, or in mini mode mirrors whatever the service
 * is playing. In full mode, onCreateView starts an async query for the row at mEpisodeUri.
 * onQueryComplete builds mEpisode, shows the stored progress, looks up the downloaded file,
 * enables the play button and, on first creation only, starts playback. Commands go to the service
 * as intents; the service answers with bus events, which are received only between onResume and
 * onPause. The episode event records the service's episode URI and duration, which gates status
 * events. Status events refresh the seek bar and play icon, and error events restart playback. In
 * mini mode a tap opens the full player activity.
 */
package net.zensalor.android.yapp.fragment;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.squareup.otto.Subscribe;

import net.zensalor.android.yapp.R;
import net.zensalor.android.yapp.YAPPApplication;
import net.zensalor.android.yapp.activity.AudioEpisodePlayerActivity;
import net.zensalor.android.yapp.model.PodcastEpisode;
import net.zensalor.android.yapp.model.otto.PlaybackErrorEvent;
import net.zensalor.android.yapp.model.otto.PlaybackPodcastEpisodeEvent;
import net.zensalor.android.yapp.model.otto.PlaybackStatusEvent;
import net.zensalor.android.yapp.provider.PodcastContract;
import net.zensalor.android.yapp.service.PlaybackService;
import net.zensalor.android.yapp.util.BusProvider;
import net.zensalor.android.yapp.util.LogWrap;
import net.zensalor.android.yapp.util.YAPPAsyncQueryHandler;

public class PlayerFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, YAPPAsyncQueryHandler.AsyncQueryListener {
    /**
     * getInstance(Uri) never sets this key, so getBoolean returns false and that instance is a
     * full player.
     */
    public static final String ARG_MINI_MODE = "mini_mode";
    public static final String ARG_EPISODE_URL = "episode_url";
    public static final String ARG_EPISODE_URI = "episode_uri";
    public static final String ARG_PLAYBACK_DOWNLOADED_FILE = "playback_downloaded_file";
    private static final String STATE_IS_PLAYING = "is_playing";

    private AQuery aQuery;
    /**
     * True while the user drags the seek bar; showEpisodeStatus then leaves the bar's max and
     * progress alone so status updates do not fight the drag.
     */
    private boolean mChangingProgress;
    private boolean mIsMini;
    private boolean mIsPlaying;
    private boolean mShouldStartPlaybackImmediately = false;
    /**
     * Stays at -1 until the first episode event from the service. Until then,
     * onPlaybackStatusUpdate ignores status events because there is no duration for the seek bar.
     */
    private int mEpisodeDuration = -1;
    private int mPlaybackPosition;
    /**
     * The episode the service last reported playing. While null, the play button starts a new
     * playback instead of sending a toggle.
     */
    private Uri mServiceEpisodeUri;
    private PlaybackPodcastEpisodeEvent mLastPlaybackPodcastEpisodeEvent;

    private ImageView mButtonSkipBack;
    private ImageView mButtonSkipForward;
    private ImageView mImageViewPlayPause;
    private ImageView mImageViewPodcastImage;
    private LinearLayout mLinearLayoutPlayerMiniDetails;
    private PodcastEpisode mEpisode;
    private PodcastEpisode mPendingEpisode;
    private Uri mEpisodeUri;
    private SeekBar mSeekBarProgress;
    private String mDownloadedLocation;
    private TextView mTextViewCurrentProgress;
    private TextView mTextViewDuration;
    private TextView mTextViewEpisodeTitle;
    private TextView mTextViewPodcastTitle;
    private YAPPAsyncQueryHandler mEpisodeQueryHandler;

    public static PlayerFragment getInstance(Uri episodeUri) {
        PlayerFragment frag = new PlayerFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_EPISODE_URI, episodeUri);
        frag.setArguments(args);
        return frag;
    }

    public static PlayerFragment getInstance(boolean isMini) {
        PlayerFragment frag = new PlayerFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_MINI_MODE, isMini);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_IS_PLAYING, mIsPlaying);
        outState.putParcelable(ARG_EPISODE_URI, mEpisodeUri);
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both factories set arguments; a fragment built without them would fail here on the null
        // bundle.
        mIsMini = getArguments().getBoolean(ARG_MINI_MODE);
        if (!mIsMini) {
            setHasOptionsMenu(true);
        }
        aQuery = new AQuery(getActivity());
        mEpisodeUri = getArguments().getParcelable(ARG_EPISODE_URI);
    }

    /**
     * The seek extra is added only for a positive position, so 0 leaves the service to start from
     * the beginning. The caller must have set mEpisode and mEpisodeUri first, since both are sent
     * along.
     */
    private void startPlayback(String downloadLocation, int playbackPosition) {
        Intent serviceIntent = new Intent(getActivity(), PlaybackService.class);
        serviceIntent.setAction(PlaybackService.SERVICE_PLAY_SINGLE);
        serviceIntent.putExtra(PlaybackService.SERVICE_PLAY_MODE, PlaybackService.SERVICE_PLAY_MODE_DOWNLOADED);
        serviceIntent.putExtra(PlaybackService.EXTRA_EPISODE_URI, mEpisodeUri);
        serviceIntent.putExtra(PlaybackService.EXTRA_FILE_LOCATION, downloadLocation);
        serviceIntent.putExtra(PlaybackService.EXTRA_EPISODE, mEpisode);
        if (playbackPosition > 0) {
            serviceIntent.putExtra(PlaybackService.EXTRA_SEEK_TO, playbackPosition);
        }

        getActivity().startService(serviceIntent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v;
        if (mIsMini) {
            v = inflater.inflate(R.layout.frag_player_mini, container, false);
        } else {
            v = inflater.inflate(R.layout.frag_player_2, container, false);
        }

        mButtonSkipBack = (ImageView)v.findViewById(R.id.buttonSkipBackward);
        mButtonSkipForward = (ImageView)v.findViewById(R.id.buttonSkipForward);
        mImageViewPlayPause = (ImageView)v.findViewById(R.id.buttonPlayPause);
        mTextViewCurrentProgress = (TextView)v.findViewById(R.id.textViewCurrentProgress);
        mSeekBarProgress = (SeekBar)v.findViewById(R.id.seekBarProgress);
        mTextViewDuration = (TextView)v.findViewById(R.id.textViewDuration);
        mImageViewPodcastImage = (ImageView)v.findViewById(R.id.imageViewPodcastImage);
        mTextViewEpisodeTitle = (TextView)v.findViewById(R.id.textViewEpisodeTitle);
        mTextViewPodcastTitle = (TextView)v.findViewById(R.id.textViewPodcastTitle);
        mLinearLayoutPlayerMiniDetails = (LinearLayout)v.findViewById(R.id.linearLayoutPlayerMiniDetails);
        mImageViewPlayPause.setOnClickListener(this);

        // The play button stays disabled until onQueryComplete has filled mEpisode, because the
        // play path reads mEpisode.position.
        if (!mIsMini) {
            mImageViewPlayPause.setEnabled(false);
            // The bundle is null only on first creation. A recreated fragment still queries the
            // episode but does not start playback a second time.
            if (savedInstanceState == null) {
                mShouldStartPlaybackImmediately  = true;
            } else {
                mShouldStartPlaybackImmediately = false;
            }
            queryForEpisodePlaybackInformation();
            mButtonSkipBack.setOnClickListener(this);
            mButtonSkipForward.setOnClickListener(this);
            mSeekBarProgress.setOnSeekBarChangeListener(this);
        } else {
            mImageViewPodcastImage.setOnClickListener(this);
            mLinearLayoutPlayerMiniDetails.setOnClickListener(this);
            if (mPendingEpisode != null) {
                updateMiniPlayerUI(mPendingEpisode);
            }
        }

        // After the view is recreated in mini mode, this redraws the last episode the service
        // announced; the event is kept in a field of the fragment instance.
        if (mLastPlaybackPodcastEpisodeEvent != null && getArguments().getBoolean(ARG_MINI_MODE, false)) {
            updateMiniPlayerUI(mLastPlaybackPodcastEpisodeEvent.episode);
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        Intent serviceIntent = null;
        switch (v.getId()) {
        case R.id.imageViewPodcastImage:
        case R.id.linearLayoutPlayerMiniDetails:
            if (mServiceEpisodeUri != null) {
                LogWrap.l("onClick episode minifrag!!");
                Intent playerIntent = new Intent(getActivity(), AudioEpisodePlayerActivity.class);
                playerIntent.putExtra(AudioEpisodePlayerActivity.EXTRA_EPISODE_URI, mServiceEpisodeUri);
                getActivity().startActivity(playerIntent);
            }
            break;
        case R.id.buttonPlayPause:
            // The service has not reported an episode yet, so playback starts from the stored
            // position. Once it has, the button only sends a toggle. In mini mode mEpisodeUri is
            // null, so only the toggle branch can run.
            if (mEpisodeUri != null && mServiceEpisodeUri == null) {
                startPlayback(mDownloadedLocation, mEpisode.position);
            } else if (mServiceEpisodeUri != null) {
                serviceIntent = new Intent(getActivity(), PlaybackService.class);
                serviceIntent.setAction(PlaybackService.SERVICE_TOGGLE_PLAY);
            }
            // The icon changes here only if playback was already marked playing. Otherwise the
            // next status event sets the right icon.
            if (mIsPlaying) {
                mImageViewPlayPause.setImageResource(R.drawable.button_pause);
            }
            break;
        case R.id.buttonSkipBackward:
            serviceIntent = new Intent(getActivity(), PlaybackService.class);
            // The skip distance is decided by the service for each action.
            serviceIntent.setAction(PlaybackService.SERVICE_BACK_30);
            break;
        case R.id.buttonSkipForward:
            serviceIntent = new Intent(getActivity(), PlaybackService.class);
            serviceIntent.setAction(PlaybackService.SERVICE_FORWARD_30);
            break;
        }

        if (serviceIntent != null) {
            getActivity().startService(serviceIntent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events posted while the fragment is paused are missed. The last episode event kept in
        // mLastPlaybackPodcastEpisodeEvent covers the mini view when it is rebuilt.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    /**
     * Converts milliseconds to minutes and zero-padded seconds without wrapping into hours. For
     * example, 754000 gives 754000/60000 = 12 and 754 % 60 = 34, so "12:34"; 65000 gives "1:05";
     * 3600000 gives "60:00".
     */
    private String formatPlaybackPosition(int position) {
        StringBuilder currentPosition = new StringBuilder(5);
        currentPosition.append(position / 60000);
        currentPosition.append(':');

        int secs = (position / 1000) % 60;

        if (secs < 10) {
            currentPosition.append('0');
        }
        currentPosition.append(secs);
        return currentPosition.toString();
    }

    /**
     * Duration and position are both in milliseconds. The seek bar's max is the duration, so
     * progress values sent back in seeks are in the same units.
     */
    private void showEpisodeStatus(int duration, int position) {
        mSeekBarProgress.setEnabled(true);
        mButtonSkipBack.setEnabled(true);
        mButtonSkipForward.setEnabled(true);
        if (!mChangingProgress) {
            mSeekBarProgress.setMax(duration);
            mSeekBarProgress.setProgress(position);
        }
        String currentPosition = formatPlaybackPosition(position);
        String length = formatPlaybackPosition(duration);
        mTextViewCurrentProgress.setText(currentPosition);
        mTextViewDuration.setText(length);
    }

    @Subscribe
    public void onPlaybackStatusUpdate(final PlaybackStatusEvent event) {
        if (mEpisodeDuration != -1) {
            mIsPlaying = event.isPlaying;

            if (!mIsMini) {
                // Otto delivers an event on the thread that posted it, so all view changes are
                // posted to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The duration comes from the service's episode event, not from the value
                        // the query showed earlier.
                        showEpisodeStatus(mEpisodeDuration, event.position);
                    }
                });
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mIsPlaying) {
                        mImageViewPlayPause.setImageResource(R.drawable.button_pause);
                    } else {
                        mImageViewPlayPause.setImageResource(R.drawable.button_play);
                    }                    
                }
            });
        }
    }

    @Subscribe
    public void onPlaybackError(PlaybackErrorEvent event) {
        LogWrap.l("onPlaybackError");
        
        // forget the service's episode so playback is started again from here
        mServiceEpisodeUri = null;
        
        LogWrap.l("trying to recover...");
        getActivity().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // A mini player has no episode of its own to start again.
                if (mEpisode != null) {
                    startPlayback(mDownloadedLocation, mEpisode.position);
                }
            }
        });
    }

    @Subscribe
    public void onPlaybackPodcastEpisodeUpdate(final PlaybackPodcastEpisodeEvent event) {
        mLastPlaybackPodcastEpisodeEvent = event;
        // Built from the episode id the service reports. Elsewhere only whether it is null
        // matters, which switches the play button from starting playback to toggling it.
        mServiceEpisodeUri = ContentUris.withAppendedId(PodcastContract.Episodes.CONTENT_URI, event.episode.episode_id);

        mEpisodeDuration = mLastPlaybackPodcastEpisodeEvent.duration;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checks the argument rather than mIsMini; both hold the same value, since
                // onCreate reads it from the same key.
                if(getArguments().getBoolean(ARG_MINI_MODE, false)) {
                    updateMiniPlayerUI(event.episode);
                }
            }
        });

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags send a seek to the service. The progress set in showEpisodeStatus also calls
        // this method, but with fromUser false, so service updates do not loop back as seeks.
        seekBar.setProgress(progress);
        if (fromUser) {
            Intent intent = new Intent(getActivity(), PlaybackService.class);
            intent.setAction(PlaybackService.SERVICE_SEEK_TO);
            intent.putExtra(PlaybackService.EXTRA_SEEK_TO, progress);
            getActivity().startService(intent);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mChangingProgress = true;
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mChangingProgress = false;
    }

    /**
     * The image view's tag holds the URL last requested, so the image is fetched again only when
     * the podcast image changes between events.
     */
    private void updateMiniPlayerUI(PodcastEpisode episode) {
        // set the podcast image
        if (episode.podcast_image == null) {
            mImageViewPodcastImage.setImageResource(R.drawable.ic_launcher);
        } else if (mImageViewPodcastImage.getTag() == null  ||
                (mImageViewPodcastImage.getTag() != null && !mImageViewPodcastImage.getTag().equals(episode.podcast_image))) {
            aQuery.id(mImageViewPodcastImage).image(episode.podcast_image, true, true, 0, R.drawable.ic_launcher);
            mImageViewPodcastImage.setTag(episode.podcast_image);
        }

        if (episode.podcast_name == null) {
            mTextViewPodcastTitle.setVisibility(View.GONE);
        } else {
            mTextViewPodcastTitle.setVisibility(View.VISIBLE);
            // Html.fromHtml turns entities and markup in stored titles into plain text.
            mTextViewPodcastTitle.setText(Html.fromHtml(episode.podcast_name).toString());
        }
        mTextViewEpisodeTitle.setText(Html.fromHtml(episode.title).toString());
    }

    /**
     * The query has no selection, so mEpisodeUri alone must identify the row; only the first row
     * is used. The result arrives in onQueryComplete through the handler.
     */
    private void queryForEpisodePlaybackInformation() {
        mEpisodeQueryHandler = new YAPPAsyncQueryHandler(getActivity(), this);
        String[] episodeProjection = {"_id", 
                "podcast_url",
                "url",
                "description",
                "position",
                "duration",
                "title",
                "podcast_title",
                "image"};

        mEpisodeQueryHandler.startQuery(0, null,
                mEpisodeUri,
                episodeProjection, null, null,
                null);
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // With an empty cursor nothing is set, so in full mode the play button stays disabled and
        // playback never starts.
        if (cursor.moveToFirst()) {
            int episodeId = cursor.getInt(cursor.getColumnIndex("_id"));
            String episodeDownloadURL = cursor.getString(cursor.getColumnIndex("url"));
            String episodePodcastURL = cursor.getString(cursor.getColumnIndex("podcast_url"));
            int episodePlaybackPosition = cursor.getInt(cursor.getColumnIndex("position"));
            int episodePlaybackDuration = cursor.getInt(cursor.getColumnIndex("duration"));
            String episodeTitle = cursor.getString(cursor.getColumnIndex("title"));
            String episodePodcastTitle = cursor.getString(cursor.getColumnIndex("podcast_title"));
            String episodePodcastImage = cursor.getString(cursor.getColumnIndex("image"));
            cursor.getString(cursor.getColumnIndex("description"));

            mEpisode = new PodcastEpisode();
            mEpisode.link = episodeDownloadURL;
            mEpisode.podcast_url = episodePodcastURL;
            mEpisode.position = episodePlaybackPosition;
            mEpisode.podcast_image = episodePodcastImage;
            mEpisode.title = episodeTitle;
            mEpisode.podcast_name = episodePodcastTitle;
            mEpisode.episode_id = episodeId;

            // Shows the progress stored in the database before the service reports anything.
            showEpisodeStatus(episodePlaybackDuration, episodePlaybackPosition);

            if (!mIsMini) {
                ((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(Html.fromHtml(mEpisode.title));
            }

            if (mImageViewPodcastImage != null) {
                aQuery.id(mImageViewPodcastImage).image(episodePodcastImage, true, true, 0, R.drawable.ic_launcher);
            }
            // The file path found from the episode and podcast URLs is what startPlayback sends as
            // the file location.
            mDownloadedLocation = YAPPApplication.getInstance().getDownloadedFileForPodcastEpisode(episodeDownloadURL, episodePodcastURL, false);
            mPlaybackPosition = episodePlaybackPosition;
            mImageViewPlayPause.setEnabled(true);
            
            if (mShouldStartPlaybackImmediately) {
                startPlayback(mDownloadedLocation, mPlaybackPosition);
            }
        }
        // The cursor is closed here whether or not it had a row.
        cursor.close();
    }
}
