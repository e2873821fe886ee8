/*
 * STAND-IN for Google Analytics v2 (com.google.analytics.tracking.android.EasyTracker), which is not
 * served by Maven Central. It keeps only what YAPP calls: getTracker().sendEvent(...), and it only
 * logs the event; nothing is sent anywhere.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class EasyTracker {
    private static final String TAG = "EasyTracker";
    private static final Tracker sTracker = new Tracker();

    public static Tracker getTracker() {
        return sTracker;
    }

    public static class Tracker {
        public void sendEvent(String category, String action, String label, Long value) {
            Log.d(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
        }
    }
}
