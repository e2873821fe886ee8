/*
 * Shows one podcast's details from whichever source started it: shared text, a data URL from a
 * browsable intent, or a URL extra. onCreate checks these in that order, builds a
 * PodcastDetailFragment from the first one present and finishes at once if none applies. The mini
 * player follows the same bus lifecycle as the other screens: it is added on a playback event
 * while resumed and removed in onPause.
 */
package net.zensalor.android.yapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import com.squareup.otto.Subscribe;

import net.zensalor.android.yapp.R;
import net.zensalor.android.yapp.fragment.PlayerFragment;
import net.zensalor.android.yapp.fragment.PodcastDetailFragment;
import net.zensalor.android.yapp.model.otto.PlaybackPodcastEpisodeEvent;
import net.zensalor.android.yapp.util.BusProvider;

public class PodcastDetailActivity extends YAPPActivity {

    public static final String EXTRA_PODCAST_URI = "uri";
    public static final String EXTRA_PODCAST_URL = "url";
    public static final String EXTRA_IS_FEATURED = "is_featured";



    private static final String TAG_PODCAST_DETAILS_FRAG = "podcast_details_frag";



    private static final String TAG_PLAYER_MINI_FRAG = "player_mini_frag";
    private PlayerFragment mPlayerFragmentMini;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        // When the resources disable the overlay action bar, the theme switches to AppTheme before
        // the layout is inflated.
        if (!getResources().getBoolean(R.bool.should_use_overlay_actionbar)) {
            setTheme(R.style.AppTheme);
        }
        setContentView(R.layout.activity_main);

        PodcastDetailFragment frag = null;
        // Shared text is used whole as the podcast address; with no EXTRA_TEXT, frag stays null
        // and the activity finishes below.
        if (Intent.ACTION_SEND.equalsIgnoreCase(getIntent().getAction())) {
            //handle sharing a podcast with YAPP.
            String sharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            if (sharedText != null) {
                frag = PodcastDetailFragment.getInstance(sharedText);
            }
        }
        else if (getIntent().getDataString() != null) {
            //this is an intent filtered, browsable intent probably.
            String podcastURL = getIntent().getDataString();
            if (podcastURL.startsWith("pcast")) {
                //replace pcast with http.
                podcastURL = podcastURL.replace("pcast://", "http://");
            }

            frag = PodcastDetailFragment.getInstance(podcastURL);

        }
        else if (getIntent().hasExtra(PodcastDetailActivity.EXTRA_PODCAST_URL)) {
            // Checked last, so shared text or a data string wins over this extra when both are
            // present.
            frag = PodcastDetailFragment.getInstance(getIntent().getExtras().getString(EXTRA_PODCAST_URL));
        }



        // With no podcast URL in the intent there is nothing to show.
        if (frag == null) {
            finish();
            // Returning here keeps the action bar setup below from running on a closing activity.
            return;
        }

        // On recreation the fragment manager restores the tagged fragment, and the newly built one
        // is not used.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, frag,
                TAG_PODCAST_DETAILS_FRAG).commit();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.actionbar_title_podcast_details);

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
            getSupportFragmentManager().beginTransaction().remove(mPlayerFragmentMini).commitAllowingStateLoss();
            mPlayerFragmentMini = null;
        }

        BusProvider.getInstance().unregister(this);
    }





    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                Intent launchIntent = new Intent(this, MainActivity.class);
                // CLEAR_TOP reuses an existing MainActivity in the task and removes activities
                // above it, this one included.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);

                break;

        }


        // Every item, home included, still passes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onPlaybackPodcastEpisodeUpdate(PlaybackPodcastEpisodeEvent ev){

        // Adds the player at most once per resume, as in the other activities.
        if (mPlayerFragmentMini == null && ev != null) {
            //create and add a playback episode item
            mPlayerFragmentMini = PlayerFragment.getInstance(true);
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_up, 0)
                .replace(R.id.fragment_placeholder_mini_player, mPlayerFragmentMini, TAG_PLAYER_MINI_FRAG).commit();
        }
    }
}
