package net.zensalor.android.yapp.util;

import android.util.Log;

/**
 * Debug logging for the app, under the "YAPP" tag unless a tag is given.
 */
public class LogWrap {
    private static final String TAG = "YAPP";

    public static void l(String msg) {
        l(TAG, msg);
    }

    public static void l(String tag, String msg) {
        Log.d(tag, msg);
    }
}
