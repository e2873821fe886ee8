/*
 * Shows details for one episode and, while visible, adds a mini player once playback events
 * arrive. onCreate hands the intent's episode Uri to an EpisodeDetailsDialogFragment. onResume
 * registers with the event bus, and onPause removes the mini player and unregisters. The player
 * fragment therefore exists only between a playback event and the next pause.
 */
package net.zensalor.android.yapp.activity;

import android.net.Uri;
import android.os.Bundle;

import com.squareup.otto.Subscribe;

import net.zensalor.android.yapp.R;
import net.zensalor.android.yapp.fragment.EpisodeDetailsDialogFragment;
import net.zensalor.android.yapp.fragment.PlayerFragment;
import net.zensalor.android.yapp.model.otto.PlaybackPodcastEpisodeEvent;
import net.zensalor.android.yapp.util.BusProvider;

/**
 * Activity to view episode details.
 */
public class EpisodeDetailsActivity extends YAPPActivity {

    private static final String TAG_PLAYER_MINI_FRAG = "player_mini_frag";
    public static final String EXTRA_EPISODE_URI = "episode_uri";
    private static final String TAG_EPISODE_DETAILS_FRAG = "episode_details_frag";
    private static final String TAG = EpisodeDetailsActivity.class.getSimpleName();

    private PlayerFragment mPlayerFragmentMini;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getSupportActionBar().setTitle(R.string.actionbar_title_episode_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The extra is cast and passed through unchanged, so a missing extra reaches getInstance
        // as null.
        EpisodeDetailsDialogFragment frag = EpisodeDetailsDialogFragment.getInstance((Uri)getIntent().getParcelableExtra(EXTRA_EPISODE_URI));
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, frag, TAG_EPISODE_DETAILS_FRAG).commit();
    }

    @Subscribe
    public void onPlaybackPodcastEpisodeUpdate(PlaybackPodcastEpisodeEvent ev){

        // The field check means repeated events add the player only once per resume; onPause
        // clears the field, so the first event after returning adds it again.
        if (mPlayerFragmentMini == null && ev != null) {
        //create and add a playback episode item
            mPlayerFragmentMini = PlayerFragment.getInstance(true);
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_up, 0)
                    .replace(R.id.fragment_placeholder_mini_player, mPlayerFragmentMini, TAG_PLAYER_MINI_FRAG).commit();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }


    @Override
    public void onPause() {
        super.onPause();

        if (mPlayerFragmentMini != null) {
            // commitAllowingStateLoss accepts that the removal may go unrecorded if state was
            // already saved, instead of throwing.
            getSupportFragmentManager().beginTransaction().remove(mPlayerFragmentMini).commitAllowingStateLoss();
            mPlayerFragmentMini = null;
        }

        // Pairs with the registration in onResume; events posted while paused are not delivered to
        // this activity.
        BusProvider.getInstance().unregister(this);
    }

}
