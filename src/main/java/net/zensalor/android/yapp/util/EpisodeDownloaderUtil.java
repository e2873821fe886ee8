/*
 * Queues a podcast episode for download with the system DownloadManager and builds the
 * notification shown when a download fails. The enqueue method reads the episode's URLs and titles
 * from one content provider row, asks the application object for the local file path, prepares
 * that file's folder with a .nomedia marker, enqueues a request that writes to that path, then
 * writes the returned download id and a "downloading" status back to the same row. The
 * notification builder is independent of it and opens MainActivity when tapped.
 */
package net.zensalor.android.yapp.util;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import net.zensalor.android.yapp.R;
import net.zensalor.android.yapp.YAPPApplication;
import net.zensalor.android.yapp.activity.MainActivity;

public class EpisodeDownloaderUtil {
    private static final String TAG = "EpisodeDownloaderUtil";

    /**
     * @param context the context
     * @param episodeUri the Uri of the episode to enqueue
     */
    public static void enqueEpisodeForDownloadWithUri(Context context, Uri episodeUri)
    {
        String[] projection = { "podcast_url", "url", "title", "podcast_title" };

        Cursor c = context.getContentResolver().query(episodeUri, projection, null, null, null);
        // Only the first row is read; the cursor is closed on both branches, and with no row
        // nothing is enqueued or updated.
        if (c.moveToFirst())
        {
            String episodeDownloadURL        = c.getString(c.getColumnIndex("url"));
            String episodeTitle              = c.getString(c.getColumnIndex("title"));
            String episodePodcastURL         = c.getString(c.getColumnIndex("podcast_url"));
            String episodePodcastTitle       = c.getString(c.getColumnIndex("podcast_title"));
            // Closed as soon as the four values are copied out, so the file and download work
            // below does not keep it open.
            c.close();

            /* Get episode local save location. */
            String podcastEpisodeLocation = YAPPApplication.getInstance().getDownloadedFileForPodcastEpisode(episodeDownloadURL, episodePodcastURL, true);
            Log.d(TAG, "espisode location: "+podcastEpisodeLocation);
            File episodeOutputLocationFile = new File(podcastEpisodeLocation);

            /* Create output folder if it doesn't exist. */
            if (!episodeOutputLocationFile.getParentFile().exists())
            {
                Log.d(TAG, "Output folder doesn't exist yet, creating.");
                // mkdir creates only the last folder level, so the folder above it must already
                // exist; its result is not checked.
                episodeOutputLocationFile.getParentFile().mkdir();
            }

            /* Create .nomedia file if it doesn't exist. */
            File noMediaFile = new File(episodeOutputLocationFile.getParentFile(),".nomedia");
            // The .nomedia marker keeps Android's media scanner from listing the episode files in
            // media apps; a failed create is only printed.
            if (!noMediaFile.exists())
            {
                try {
                    noMediaFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(episodeDownloadURL));

            /* Set save location. */
            request.setDestinationUri(Uri.parse("file://"+podcastEpisodeLocation));

            /* Set download notification title. */
            String requestTitle = Html.fromHtml(episodePodcastTitle).toString()+" - "+episodeTitle;
            // The podcast title goes through Html.fromHtml so entities show as text: "A &amp; B"
            // with episode "Ep 1" gives "A & B - Ep 1"; the episode title is used as is.
            request.setTitle(requestTitle);

            /* Enqueue request. */
            long downloadId = dm.enqueue(request);

            /* Store download ID. */
            Log.d(TAG, "putting downloadId of "+downloadId+" into provider for "+episodeUri);

            ContentValues cv = new ContentValues();
            cv.put("download_id", downloadId);
            cv.put("status", "downloading");
            // Stores the id so this row can be matched to its DownloadManager download.
            context.getContentResolver().update(episodeUri, cv, null, null);
        }
        else
        {
            c.close();
        }
    }

    /**
     * Builds a download failed notification.
     *
     * @param context Any context
     * @param title The 'title' of the notification
     * @param message The message of the notification
     * @return Notification
     */
    public static Notification buildDownloadFailedNotification(Context context, String title, String message)
    {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Request code 0 and no flags, so every notification from here shares one PendingIntent
        // for MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        /* Set title, content, and ticker. */
        builder.setContentTitle(title);
        builder.setContentText(message);
        // The ticker is fixed text, whatever title and message are passed.
        builder.setTicker("Download failed.");

        /* Set show when started. */
        builder.setWhen(System.currentTimeMillis());

        /* Icon. */
        builder.setSmallIcon(R.drawable.ic_stat_yapp);

        builder.setContentIntent(contentIntent);

        /* Set auto dismiss. */
        builder.setAutoCancel(true);

        return builder.build();
    }
}
