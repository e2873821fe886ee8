/*
 * Full-screen player for one episode. It reads the episode Uri from the launching intent and, on
 * first creation, places a PlayerFragment for that Uri in the controls placeholder. It also gives
 * the action bar a translucent background. Up navigation builds an EpisodeDetailsActivity intent
 * carrying the same Uri, so the parent screen opens on this episode.
 */
package net.zensalor.android.yapp.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.widget.Toast;

import net.zensalor.android.yapp.R;
import net.zensalor.android.yapp.fragment.PlayerFragment;

public class AudioEpisodePlayerActivity extends YAPPActivity{

    /**
     * Intent extra key that callers must fill with a parcelable Uri; without it the activity only
     * shows a toast and no player.
     */
    public static final String EXTRA_EPISODE_URI = "uri";
    private static final String STATE_EPISODE_URI = "episode_uri";
    private Uri mEpisodeUri;
    private static final String TAG_PLAYER_FRAG = "player_frag";

    private Drawable mActionBarBackgroundDrawable;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mActionBarBackgroundDrawable = getResources().getDrawable(R.drawable.ab_solid_yappbase_light);
        // Alpha runs from 0 to 255, so 150 leaves the bar about 59 percent opaque (150/255 ≈
        // 0.59).
        mActionBarBackgroundDrawable.setAlpha(150);
        getSupportActionBar().setBackgroundDrawable(mActionBarBackgroundDrawable);

        mEpisodeUri = getIntent().getParcelableExtra(EXTRA_EPISODE_URI);

        if (mEpisodeUri != null) {
            //create fragment....
            if (savedInstanceState == null) {
                // Runs only on a fresh start: after recreation the fragment manager restores the
                // tagged fragment itself, and replacing it again would discard its state.
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder_controls, PlayerFragment.getInstance(mEpisodeUri), TAG_PLAYER_FRAG).commit();
            }
        }
        else {
            //we've got a problem, we did not get an episode uri to play. Cannot continue....
            Toast.makeText(this, "Unable to play episode.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){

        outState.putParcelable(STATE_EPISODE_URI, mEpisodeUri);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // navigate up to the episode details...
               Intent launchIntent = new Intent(this, EpisodeDetailsActivity.class);
                // Uses EpisodeDetailsActivity's own key ("episode_uri"), which differs from this
                // class's "uri".
                launchIntent.putExtra(EpisodeDetailsActivity.EXTRA_EPISODE_URI, mEpisodeUri);
                NavUtils.navigateUpTo(this, launchIntent);
               break;
            default:
               // Any menu item other than home closes the activity.
               this.finish();
               break;
        }


        return super.onOptionsItemSelected(item);
    }
}
