/*
 * Holds process-wide app state: onCreate publishes the instance through getInstance and loads the
 * default SharedPreferences, which the preference getters and the auto-download schedule methods
 * read and write. Episode files are placed under the app's external files directory, in a folder
 * named by the MD5 hex of the podcast URL, so getDownloadedFileForPodcastEpisode depends on md5
 * through getPodcastDownloadDirHash. rescheduleAutoDownloadService reads the stored schedule,
 * repairs it if it is unknown, and hands the hour to a wakeful alarm listener. The share helpers
 * build plain-text ACTION_SEND intents from HTML descriptions.
 */
package net.zensalor.android.yapp;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import net.zensalor.android.yapp.service.AutoDownloadIntentServiceAlarmListener;
import net.zensalor.android.yapp.service.PlaybackService;
import net.zensalor.android.yapp.util.LogWrap;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "",
formUri = "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY")
public class YAPPApplication extends Application {

  private static final String TAG = "YAPPApplication";
  public static final String ADMOB_ID = "YOUR_ADMOB_ID";
  public static final boolean EPISODE_STREAMING_ENABLED = false;

  /**
   * Preference keys read by the boolean getters below; each getter supplies its own default when
   * the key was never written.
   */
  private static final String PREF_USE_ITUNES_FOR_SEARCH = "useItunesForSearch";
  private static final String PREF_ENABLE_POWER_SCROLL = "enablePowerScroll";
  private static final String PREF_SHOW_NEW_EPISODE_COUNT = "showNewEpisodeCount";
  private static final String PREF_SHORTEN_EPISODE_TITLES = "shorten_episode_titles";

  /**
   * Default SharedPreferences, assigned in onCreate; null before the application has been created.
   */
  private SharedPreferences mPrefs;

  public static YAPPApplication getInstance() {
    return mInstance;
  }

  /**
   * Set in onCreate, so getInstance returns null for any code that runs before the Application is
   * created.
   */
  private static YAPPApplication mInstance = null;

  public static final boolean SHOULD_SHOW_ADS = true;

  @Override
  public void onCreate() {
    // ACRA is initialised before super.onCreate and the rest of startup, so a crash in the
    // following steps can already be reported.
    ACRA.init(this);
    super.onCreate();

    mInstance = this;
    mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    // ComponentCallbacks2 and its trim levels exist only from API 14, so on older devices this
    // hook is skipped.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      registerComponentCallbacks(new ComponentCallbacks2() {
        @Override
        public void onTrimMemory(int level) {
          // TRIM_MEMORY_UI_HIDDEN fires once all of the app's UI has left the screen, and the
          // playback service is then sent its foreground-on action. Other trim levels, low-memory
          // and configuration callbacks do nothing.
          if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            Intent serviceIntent = new Intent(YAPPApplication.this, PlaybackService.class);
            serviceIntent.setAction(PlaybackService.SERVICE_TOGGLE_FOREGROUND_ON);
            startService(serviceIntent);
          }
        }

        @Override
        public void onLowMemory() {
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
        }
      });
    }
  }

  public SharedPreferences getPrefs() {
    return mPrefs;
  }

  public String getPodcastDownloadDirHash(String podcastURL) {
    return YAPPApplication.getInstance().md5(podcastURL);
  }

  /**
   * Returns the absolute path where the episode is or would be stored, or null when external
   * storage can't serve the request. The path is externalFilesDir/md5(podcastURL)/last segment of
   * episodeURL; an episode URL ending in /feed/ep12.mp3 gives ep12.mp3, and a URL without a slash
   * is used whole. Nothing is created on disk here.
   */
  public String getDownloadedFileForPodcastEpisode(String episodeURL, String podcastURL, boolean needToWrite) {
    String retVal = null;
    if (podcastURL == null) {
      throw new RuntimeException("Must specify podcast URL when asking for downloaded location for an episode.");
    }
    String hashedPodcastDir = getPodcastDownloadDirHash(podcastURL);
    String episodeFilename = episodeURL.substring(episodeURL.lastIndexOf('/') + 1);

    boolean mExternalStorageAvailable, mExternalStorageWriteable;
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state)) {
      // We can read and write the media
      mExternalStorageAvailable = mExternalStorageWriteable = true;
    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
      LogWrap.l("getDownloadedFileForPodcastEpisode - read only");
      // We can only read the media
      mExternalStorageAvailable = true;
      mExternalStorageWriteable = false;
    } else {
      // Something else is wrong. It may be one of many other states, but all we need
      // to know is we can neither read nor write
      LogWrap.l(TAG, "getDownloadedFileForPodcastEpisode - no r or w");
      mExternalStorageAvailable = mExternalStorageWriteable = false;
    }

    // Reduces to: storage readable, and either writable or not needed for writing. With read-only
    // media, needToWrite=true yields null while needToWrite=false still yields a path.
    if (((mExternalStorageAvailable && needToWrite) && mExternalStorageWriteable) || (mExternalStorageAvailable && !needToWrite)) {
      File sd = this.getExternalFilesDir(null);
      if (sd.canRead()) {
        File podcastDir = new File(sd, hashedPodcastDir);
        File episodeLocation = new File(podcastDir, episodeFilename);
        retVal = episodeLocation.getAbsolutePath();
      }
      LogWrap.l("getDownloadedFileForPodcastEpisode = " + retVal);
    }

    return retVal;
  }

  /**
   * Hex-encodes the MD5 of the string's bytes in the platform default charset, giving 32 lowercase
   * hex digits; if no MD5 provider exists it prints the error and returns an empty string.
   */
  public String md5(String in) {
    String retVal;
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("MD5");
      digest.update(in.getBytes());
      byte[] messageDigest = digest.digest();
      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < messageDigest.length; i++) {
        // Masking with 0xFF undoes sign extension, so byte -1 becomes ff instead of ffffffff; a
        // single digit such as a is padded to 0a so every byte takes exactly two characters.
        String hex = Integer.toHexString(0xFF & messageDigest[i]);
        while (hex.length() < 2)
          hex = "0" + hex;
        hexString.append(hex);
      }
      retVal = hexString.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      retVal = "";
    }
    return retVal;
  }

  public boolean isAutoDownloadServiceEnabled() {
    return mPrefs.getBoolean("autoDownloadEpisodesEnabled", true);
  }

  public void setScheduledTimeForAutoDownloadService(int hour) {
    // Stored as a string because rescheduleAutoDownloadService reads this key with getString and
    // compares it with the string schedule values; commit writes synchronously.
    mPrefs.edit().putString("autoDownloadEpisodesSchedule", String.valueOf(hour)).commit();
  }

  /**
   * Returns the display label of the schedule now in force. The labels and values arrays are
   * matched by index, so they must keep the same length and order.
   */
  public String rescheduleAutoDownloadService() {
    String[] schedule = getResources().getStringArray(R.array.autodownload_episodes_schedule);
    String[] scheduleValues = getResources().getStringArray(R.array.autodownload_episodes_schedule_values);
    String selectedScheduleValue = YAPPApplication.getInstance().getPrefs().getString("autoDownloadEpisodesSchedule", "0");
    // reset the alarm to reflect the new setting

    int selectedSchedulePos = -1;
    int defaultPos = 0;
    // One pass finds both the position of value "0", used as the fallback, and the position of the
    // stored value; if "0" is absent the fallback stays index 0.
    for (int x = 0; x < scheduleValues.length; x++) {
      if (scheduleValues[x].equals("0")) { defaultPos = x; }
      if (scheduleValues[x].equals(selectedScheduleValue)) { selectedSchedulePos = x; }
    }
    // An unknown stored value is replaced: with values {"0","6","12"} and a stored "7", the
    // position of "0" is chosen and 0 is written back, so later reads agree with the alarm set
    // below.
    if (selectedSchedulePos == -1) {
      selectedSchedulePos = defaultPos;
      YAPPApplication.getInstance().setScheduledTimeForAutoDownloadService(Integer.valueOf(scheduleValues[selectedSchedulePos]));
    }
    Toast.makeText(YAPPApplication.this, String.format("Auto Download scheduled for %s.", schedule[selectedSchedulePos]), Toast.LENGTH_SHORT)
        .show();

    AutoDownloadIntentServiceAlarmListener alarmListener = new AutoDownloadIntentServiceAlarmListener();
    // The selected value becomes the listener's forced hour; a non-numeric entry in the values
    // array throws NumberFormatException before any alarm is scheduled.
    alarmListener.setForcedHour(Integer.valueOf(scheduleValues[selectedSchedulePos]));
    WakefulIntentService.scheduleAlarms(alarmListener, YAPPApplication.this, true);

    return schedule[selectedSchedulePos];
  }

  public boolean isPowerScrollEnabled() {
    return mPrefs.getBoolean(PREF_ENABLE_POWER_SCROLL, true);
  }

  public boolean shouldShowNewEpisodeCount() {
    return mPrefs.getBoolean(PREF_SHOW_NEW_EPISODE_COUNT, false);
  }
  
  public boolean shouldSearchWithItunes() {
    return mPrefs.getBoolean(PREF_USE_ITUNES_FOR_SEARCH, true);
  }
  
  public boolean shouldShortenEpisodeTitles() {
    return mPrefs.getBoolean(PREF_SHORTEN_EPISODE_TITLES, true);
  }

  /**
   * The format string receives podcast name, episode title, cleaned description and episode URL in
   * that order, and the subject is used both as EXTRA_SUBJECT and EXTRA_TITLE.
   */
  public Intent createShareIntentForEpisode(String episodeTitle, String episodeDescription, String podcastName, String episodeUrl) {
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");

    String cleanDescriptionWithoutImages = "";
    // A null or empty description becomes an empty string, so the format still gets all four
    // arguments.
    if (!TextUtils.isEmpty(episodeDescription)) {
      // strip image tags, then strip any remaining html
      cleanDescriptionWithoutImages = episodeDescription.replaceAll("<img [a-zA-Z\\/][^>]*>", "");
      cleanDescriptionWithoutImages = Html.fromHtml(cleanDescriptionWithoutImages).toString();
    }

    shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.US, getString(R.string.share_episode_text), podcastName, episodeTitle,
        cleanDescriptionWithoutImages, episodeUrl));
    String subject = String.format(Locale.US, getString(R.string.share_episode_title), podcastName, episodeTitle);
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    shareIntent.putExtra(Intent.EXTRA_TITLE, subject);

    return shareIntent;
  }

  /**
   * Same cleaning as the episode variant, but description is used without an emptiness check, so
   * callers must pass a non-null string.
   */
  public Intent createShareIntentForPodcast(String title, String description) {
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");

    // strip image tags, then strip any remaining html
    String cleanDescriptionWithoutImages = description.replaceAll("<img [a-zA-Z\\/][^>]*>", "");
    cleanDescriptionWithoutImages = Html.fromHtml(cleanDescriptionWithoutImages).toString();

    shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.US, getString(R.string.share_podcast_text), cleanDescriptionWithoutImages));
    String subject = String.format(Locale.US, getString(R.string.share_podcast_title), title);
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    shareIntent.putExtra(Intent.EXTRA_TITLE, subject);
    return shareIntent;
  }
}
