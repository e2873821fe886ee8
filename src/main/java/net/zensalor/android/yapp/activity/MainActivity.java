/*
 * Home screen with two action bar tabs mirrored onto the pages of a YAPPMainFragment, plus search,
 * overflow menu actions and a mini player added on playback events. Selecting a tab calls
 * setCurrentPage on the fragment, and page changes come back through onPageSelected to select the
 * matching tab. onTabSelected skips the call when the page already matches, which ends the round
 * trip. A back stack listener restores the title, tab mode and home state once the last entry is
 * popped. onCreate also schedules auto download alarms when the application reports the service
 * enabled.
 */
package net.zensalor.android.yapp.activity;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.otto.Subscribe;

import net.zensalor.android.yapp.R;
import net.zensalor.android.yapp.YAPPApplication;
import net.zensalor.android.yapp.fragment.PlayerFragment;
import net.zensalor.android.yapp.fragment.SuggestedPodcastsFragment;
import net.zensalor.android.yapp.fragment.YAPPMainFragment;
import net.zensalor.android.yapp.model.otto.PlaybackPodcastEpisodeEvent;
import net.zensalor.android.yapp.service.AutoDownloadIntentServiceAlarmListener;
import net.zensalor.android.yapp.util.BusProvider;
import net.zensalor.android.yapp.util.HelpUtils;

public class MainActivity extends YAPPActivity implements ActionBar.TabListener, YAPPMainFragment.YAPPMainFragmentPageChangeListener, FragmentManager.OnBackStackChangedListener, SuggestedPodcastsFragment.SuggestedPodcastListener {

    private static final String TAG_PLAYER_MINI_FRAG = "player_mini_frag";
    private static final String TAG_YAPP_FRAG = "yapp_frag";
    /**
     * Added on the first playback event after resume and removed in onPause; null means no mini
     * player is shown.
     */
    private PlayerFragment mPlayerFragmentMini;


    /**
     * Bundle key for the selected tab index, written only while in tab mode.
     */
    private static final String STATE_SELECTED_TAB = "current_nav_mode";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registered before any transaction, so every back stack change, including pops from the
        // home button, reaches onBackStackChanged.
        this.getSupportFragmentManager().addOnBackStackChangedListener(this);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Adding the first tab selects it, so onTabSelected can fire before the main fragment
        // exists; the null check there covers that.
        initActionbarTabs();

        // Tab mode was just set, so the second test is false here and only savedInstanceState
        // decides: a fresh start installs the main fragment, and a recreation restores the saved
        // tab.
        if (savedInstanceState == null || getSupportActionBar().getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {

            // Reuses a fragment already registered under the tag before creating a new one.
            YAPPMainFragment mainFrag = (YAPPMainFragment) this.getSupportFragmentManager().findFragmentByTag(TAG_YAPP_FRAG);
            if (mainFrag == null) {
                mainFrag = YAPPMainFragment.getInstance();
            }

            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, mainFrag, TAG_YAPP_FRAG).commit();
        }
        else {
            if (savedInstanceState.containsKey(STATE_SELECTED_TAB)) {
                // Example: a saved index of 1 selects the podcasts tab, whose onTabSelected moves
                // the main fragment to page 1.
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt(STATE_SELECTED_TAB));
            }
        }


        if (YAPPApplication.getInstance().isAutoDownloadServiceEnabled()) {
            // Runs on every creation while the application reports auto download enabled.
            WakefulIntentService.scheduleAlarms(new AutoDownloadIntentServiceAlarmListener(), this, false);
        }
    }

    private void initActionbarTabs() {
        ActionBar.Tab tab = getSupportActionBar().newTab();
        // Adding order gives positions 0 (episodes) and 1 (podcasts), which onTabSelected uses
        // directly as page indexes of the main fragment.
        tab.setText(R.string.tab_episodes);
        tab.setTabListener(this);
        getSupportActionBar().addTab(tab);


        ActionBar.Tab podcastsTab = getSupportActionBar().newTab();
        podcastsTab.setText(R.string.tag_podcasts);
        podcastsTab.setTabListener(this);
        getSupportActionBar().addTab(podcastsTab);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){

        // Read back in onCreate to reselect the same tab. Outside tab mode no tab is selected
        // (index -1), so nothing is saved.
        if (getSupportActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
            outState.putInt(STATE_SELECTED_TAB, getSupportActionBar().getSelectedNavigationIndex());
        }

        super.onSaveInstanceState(outState);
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

    @Subscribe
    public void onPlaybackPodcastEpisodeUpdate(PlaybackPodcastEpisodeEvent ev){

        // Only the first event with the field null adds the player; later events are ignored until
        // onPause clears the field.
        if (mPlayerFragmentMini == null && ev != null) {
            //create and add a playback episode item
            mPlayerFragmentMini = PlayerFragment.getInstance(true);
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_up, 0)
                    .replace(R.id.fragment_placeholder_mini_player, mPlayerFragmentMini, TAG_PLAYER_MINI_FRAG).commit();
        }
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);

        // The search item is added in code after the inflated XML items, so it follows them in the
        // menu.
        MenuItem item = menu.add(R.string.search);
        item.setIcon(R.drawable.ic_action_search);

        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // Searchable configuration declared for this activity; the SearchView submits queries
        // according to it.
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());

        // Uses the action bar's themed context so the view matches the bar's styling.
        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setSearchableInfo(searchableInfo);

        MenuItemCompat.setActionView(item, searchView);

        return true;
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        // Starts true, so the suggestions and about cases report the item handled without
        // consulting the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Pops one level only when fragments are on the back stack; onBackStackChanged
                // restores tab mode once the stack is empty.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                }
                handled = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.menu_suggestions:{

                // Analytics event with category, action, label and value 0; the settings and about
                // items send the same shape.
                EasyTracker.getTracker().sendEvent("ui_action", "suggestions", "overflow_menu", 0L);
                onShouldShowSuggestions();

                break;
            }

            case R.id.menu_settings:{

                EasyTracker.getTracker().sendEvent("ui_action", "settings", "overflow_menu", 0L);
                startActivity(new Intent(this, PrefsActivity.class));

                handled = super.onOptionsItemSelected(item);
                break;
            }

            case R.id.menu_about: {

                EasyTracker.getTracker().sendEvent("ui_action", "about", "overflow_menu", 0L);
                HelpUtils.showAbout(this);

                break;
            }
            default:

                handled = super.onOptionsItemSelected(item);

                break;
        }


        return handled;
    }


    /** ActionBar.TabListener Methods */

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

        YAPPMainFragment frag = (YAPPMainFragment) this.getSupportFragmentManager().findFragmentByTag(TAG_YAPP_FRAG);
        if (frag != null) {
            // Compares first, so a page that already matches this tab, for example after
            // onPageSelected selected it, is not set again.
            if (tab.getPosition() != frag.getCurrentPage()) {
                frag.setCurrentPage(tab.getPosition());
            }
        }

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onPageSelected(int position) {
        // Outside tab mode there are no tabs to select, so the call is skipped.
        if (getSupportActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
            getSupportActionBar().setSelectedNavigationItem(position);
        }
    }

    @Override
    public void onBackStackChanged() {
        // Both conditions are needed: the stack must be empty and the bar must have left tab mode
        // before the title, tabs and up-arrow state are reset.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && getSupportActionBar().getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {
            getSupportActionBar().setTitle(getString(R.string.app_name));
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onShouldShowSuggestions() {

        // Also reached from the overflow suggestions item, so both paths open the same activity.
        startActivity(new Intent(this, SuggestedPodcastsActivity.class));
    }


}
