/*
 * Listens for download-complete broadcasts and passes the finished download's id to
 * DownloadUpdateService by starting it with an explicit intent. The receiver keeps no state and
 * does no work of its own.
 */
package net.zensalor.android.yapp.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.zensalor.android.yapp.service.DownloadUpdateService;

/**
 * Hands the id of each finished DownloadManager download to DownloadUpdateService, which records
 * the result on the episode.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with another action, or with no download id, are ignored.
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())
                && intent.hasExtra(DownloadManager.EXTRA_DOWNLOAD_ID)) {
            Intent serviceIntent = new Intent(context, DownloadUpdateService.class);
            // The default of 0 is never used here, because the extra's presence was checked above.
            serviceIntent.putExtra(DownloadUpdateService.SERVICE_EXTRA_DOWNLOAD_ID,
                    intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0));
            context.startService(serviceIntent);
        }
    }
}
