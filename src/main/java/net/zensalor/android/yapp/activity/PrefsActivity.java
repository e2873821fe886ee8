/*
 * Settings screen for auto download and advanced options, built one of two ways depending on
 * platform level. Below Honeycomb, the activity loads both preference XML files itself. From
 * Honeycomb on, headers from pref_headers open PrefsFragment, which loads the XML named in its
 * arguments. Either way, the keyed preferences get this activity as click and change listener.
 * onPreferenceClick and onPreferenceChange then handle the run-now action, the free space summary,
 * turning alarms on or off, and rescheduling. PrefsFragment casts its host to those listener types
 * and to PrefsActivity, so it works only inside this activity.
 */
package net.zensalor.android.yapp.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.lang.reflect.Method;
import java.util.List;

import net.zensalor.android.yapp.R;
import net.zensalor.android.yapp.YAPPApplication;
import net.zensalor.android.yapp.service.AutoDownloadIntentService;

@SuppressWarnings("deprecation")
public class PrefsActivity extends PreferenceActivity implements  Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    protected Method mLoadHeaders = null;
    protected Method mHasHeaders = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // With readAgain false, the pref_auto_download defaults are written only the first time
        // this runs, so later launches keep the user's values.
        PreferenceManager.setDefaultValues(getBaseContext(), R.xml.pref_auto_download, false);

        /*
         * Before Android 3.0 preferences are loaded directly, without headers
         */
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Both files are added to one screen, so the lookups below find keys from either file.
            addPreferencesFromResource(R.xml.pref_auto_download);
            addPreferencesFromResource(R.xml.pref_advanced);


            // Each lookup is null-checked because a key may be absent from the loaded XML.
            Preference testAutoService = getPreferenceManager().findPreference("startAutoDownloadService");
            if (testAutoService != null) {
                testAutoService.setOnPreferenceClickListener(this);
            }


            Preference autoDownloadFreeLimit = getPreferenceManager().findPreference("autoDownloadEpisodesFreeSpace");
            if (autoDownloadFreeLimit != null) {
                autoDownloadFreeLimit.setOnPreferenceChangeListener(this);
            }

            Preference autoDownloadEpisodesEnabled = getPreferenceManager().findPreference("autoDownloadEpisodesEnabled");
            if (autoDownloadEpisodesEnabled != null) {
                autoDownloadEpisodesEnabled.setOnPreferenceChangeListener(this);
            }

            Preference autoDownloadEpisodesSchedule = getPreferenceManager().findPreference("autoDownloadEpisodesSchedule");

            if (autoDownloadEpisodesSchedule != null) {
                autoDownloadEpisodesSchedule.setOnPreferenceChangeListener(this);
            }
        }
    }


    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only PrefsFragment may be launched from a header; any other fragment name is refused.
        return PrefsFragment.class.getName().equals(fragmentName);
    }

    protected void setupVersionPref(Preference version) {
        /*
         * Get app version name and code from manifest file
         */
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Example: versionName "1.2" with versionCode 12 gives the summary "1.2 (Build 12)".
            String versionString = pInfo.versionName + " (Build " + pInfo.versionCode + ")";
            version.setSummary(versionString);
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the summary keeps whatever the XML defines.
            e.printStackTrace();
        }
    }
    /*
     * Preference headers only supported on Android 3.0+
     */
    @TargetApi (Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {
        // The framework calls this only on Honeycomb and later, matching the TargetApi annotation.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /*
     * Loads the pref xml whose name is passed in the "pref-resource" argument
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class PrefsFragment extends PreferenceFragment {

        protected static final String TAG = "PrefsFragment";
        @Override
        @TargetApi (Build.VERSION_CODES.HONEYCOMB)
        public void onCreate(Bundle aSavedState) {
            super.onCreate(aSavedState);
            Context anAct = getActivity().getApplicationContext();
            // The XML is resolved by name at runtime; getIdentifier returns 0 when no xml resource
            // has that name.
            int thePrefRes = anAct.getResources().getIdentifier(getArguments().getString("pref-resource"),
                    "xml", anAct.getPackageName());
            addPreferencesFromResource(thePrefRes);


            Preference testAutoService = getPreferenceManager().findPreference("startAutoDownloadService");
            if (testAutoService != null) {
                // The cast ties the fragment to a host implementing the listener interfaces, as
                // PrefsActivity does.
                testAutoService.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
            }


            Preference autoDownloadFreeLimit = getPreferenceManager().findPreference("autoDownloadEpisodesFreeSpace");
            if (autoDownloadFreeLimit != null) {
                autoDownloadFreeLimit.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) getActivity());
            }


            Preference autoDownloadEpisodesEnabled = getPreferenceManager().findPreference("autoDownloadEpisodesEnabled");
            if (autoDownloadEpisodesEnabled != null) {
                autoDownloadEpisodesEnabled.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) getActivity());
            }


            Preference autoDownloadEpisodesSchedule = getPreferenceManager().findPreference("autoDownloadEpisodesSchedule");
            if (autoDownloadEpisodesSchedule != null) {
                autoDownloadEpisodesSchedule.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) getActivity());
            }

            /*
             * Set version number
             */
            Preference version = getPreferenceManager().findPreference("version");
            // The version summary is filled only on screens whose XML defines a "version"
            // preference.
            if(version != null) {
                ((PrefsActivity) getActivity()).setupVersionPref(version);
            }
        }

    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        if ("startAutoDownloadService".equals(preference.getKey())) {
            startAutoDownloadIntentService();

        }
        // Returning false leaves the framework's default click handling in place after the service
        // is started.
        return false;
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // The chosen free space value is placed into the summary's format string.
        if ("autoDownloadEpisodesFreeSpace".equals(preference.getKey())) {
            // newValue must be a String here.
            preference.setSummary(String.format(getString(R.string.pref_autodownload_free_space), (String)newValue));
        }
        else if ("autoDownloadEpisodesEnabled".equals(preference.getKey())) {

            // Acts only when the new value differs from the application's current state: turning
            // on when off reschedules, and turning off when on cancels the alarms and shows a
            // toast; the other combinations do nothing.
            if ((Boolean)newValue && !YAPPApplication.getInstance().isAutoDownloadServiceEnabled()) {
                //The AutoDownloadService is now enabled.
                YAPPApplication.getInstance().rescheduleAutoDownloadService();
            }
            else if (!(Boolean)newValue && YAPPApplication.getInstance().isAutoDownloadServiceEnabled()){
                WakefulIntentService.cancelAlarms(this);
                Toast.makeText(this, "Auto Download canceled.", Toast.LENGTH_SHORT).show();
            }
        }
        else if ("autoDownloadEpisodesSchedule".equals(preference.getKey())) {
            // The listener runs before the new value is stored, so this reads the old choice
            // (default "0"); an unchanged choice skips rescheduling.
            String selectedScheduleValue = YAPPApplication.getInstance().getPrefs().getString("autoDownloadEpisodesSchedule", "0");
            if (!((String)newValue).equals(selectedScheduleValue)) {
                // Entry values must be numeric strings, since Integer.valueOf parses them.
                YAPPApplication.getInstance().setScheduledTimeForAutoDownloadService(Integer.valueOf((String)newValue));
                String newSchedule = YAPPApplication.getInstance().rescheduleAutoDownloadService();
                // The summary shows the schedule description returned by
                // rescheduleAutoDownloadService.
                preference.setSummary(String.format(getString(R.string.pref_autodownload_schedule), newSchedule));
            }
        }


        // Returning true lets every change be saved, whichever branch ran.
        return true;
    }

    private void startAutoDownloadIntentService() {

        Intent serviceIntent = new Intent(this, AutoDownloadIntentService.class);
        // Runs the download service immediately through the wakeful helper, without waiting for a
        // scheduled alarm.
        WakefulIntentService.sendWakefulWork(this, serviceIntent);
    }
}
