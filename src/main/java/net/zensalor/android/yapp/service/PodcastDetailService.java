/*
 * Refreshes a single podcast from its feed URL on the IntentService worker thread and announces
 * the refresh on the bus before and after. A "get" action with a non-empty podcast_url extra runs
 * PodcastRefreshUtil.processPodcast between two PodcastDetailsRefreshingEvent posts. The second
 * argument is false before the refresh and true after it. Two helpers store a Bitmap as a JPEG
 * under a folder and read it back using the same folder-plus-file layout.
 */
package net.zensalor.android.yapp.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import net.zensalor.android.yapp.model.otto.PodcastDetailsRefreshingEvent;
import net.zensalor.android.yapp.util.BusProvider;
import net.zensalor.android.yapp.util.LogWrap;

import org.apache.commons.io.IOUtils;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PodcastDetailService extends IntentService {
    @SuppressWarnings("unused")
    private static final String TAG = PodcastDetailService.class
            .getName();

    public PodcastDetailService() {
        super("PodcastDetailService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    public static final String SERVICE_ACTION_GET = "get";

    public static final String EXTRA_PODCAST_URL = "podcast_url";

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        // equalsIgnoreCase returns false for a null action, so an intent without an action does
        // nothing.
        if (SERVICE_ACTION_GET.equalsIgnoreCase(action)) {
            String podcastURL = intent.getStringExtra(EXTRA_PODCAST_URL);

            if (!TextUtils.isEmpty(podcastURL)) {
                processPodcast(podcastURL);
            }
        }

    }

    private void processPodcast(String podcastURL) {
        LogWrap.l("processPodcast: " + podcastURL);

        // The completion event with true is posted even when processPodcast returns null, because
        // its result is ignored here.
        BusProvider.getInstance().post(
                new PodcastDetailsRefreshingEvent(podcastURL, false));
        PodcastRefreshUtil.processPodcast(this,
                podcastURL);
        BusProvider.getInstance().post(
                new PodcastDetailsRefreshingEvent(podcastURL, true));

    }

    /**
     * Creates the podcastLocation directories and writes bmp to the file imageid as JPEG at
     * quality 95. Returns the result of compress, or false when the file cannot be opened.
     */
    public boolean writeBitmapToDisk(String imageid, Bitmap bmp,
            String podcastLocation) {
        File path = new File(podcastLocation);
        // The mkdirs result is ignored. If the folder cannot be made, opening the stream throws
        // FileNotFoundException and the method returns false.
        path.mkdirs();
        File imageFile = new File(path, imageid);
        FileOutputStream imageOS = null;
        try {
            imageOS = new FileOutputStream(imageFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        boolean written = bmp.compress(Bitmap.CompressFormat.JPEG, 95, imageOS);
        // The stream is closed whether or not compress succeeded.
        IOUtils.closeQuietly(imageOS);
        return written;
    }

    public Bitmap getBitmapFromDisk(String imageid, String podcastLocation) {
        // Joins folder and file name with "/", which matches the File(path, imageid) location
        // written above. decodeFile returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(podcastLocation + "/" + imageid);
    }

}
