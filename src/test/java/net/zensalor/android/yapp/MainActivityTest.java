/*
 * Checks the main screen at launch: the application class, the Episodes and Podcasts tabs with the
 * first selected, tab and pager selection following each other in both directions, and an alarm
 * being scheduled. It then recreates an activity that left tab navigation mode and checks
 * selection comes back as 0.
 */
package net.zensalor.android.yapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import net.zensalor.android.yapp.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTwoTabsInStepWithThePagerAndSchedulesAutoDownload() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof YAPPApplication);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals(2, actionBar.getTabCount());
        assertEquals("Episodes", actionBar.getTabAt(0).getText());
        assertEquals("Podcasts", actionBar.getTabAt(1).getText());
        assertEquals(0, actionBar.getSelectedNavigationIndex());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        assertEquals(0, pager.getCurrentItem());
        // Selecting a tab moves the pager, and moving the pager selects the tab, so both stay in
        // step either way.
        actionBar.selectTab(actionBar.getTabAt(1));
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, actionBar.getSelectedNavigationIndex());

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Any scheduled alarm passes; its time and intent are not checked.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        // Recreated while out of tab mode, as a pushed fragment leaves it: no tab index to restore.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        controller.recreate();
        // After recreate the tabs are back and the first one is selected.
        assertEquals(0, controller.get().getSupportActionBar().getSelectedNavigationIndex());
    }
}
