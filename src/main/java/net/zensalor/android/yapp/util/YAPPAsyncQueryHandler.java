/*
 * Runs content queries off the calling thread through the context's ContentResolver and passes
 * each finished query's token, cookie and cursor unchanged to the single listener given at
 * construction.
 */
package net.zensalor.android.yapp.util;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;

/**
 * AsyncQueryHandler on the context's ContentResolver that hands finished queries to a listener.
 */
public class YAPPAsyncQueryHandler extends AsyncQueryHandler {

    public interface AsyncQueryListener {
        void onQueryComplete(int token, Object cookie, Cursor cursor);
    }

    private final AsyncQueryListener mListener;

    public YAPPAsyncQueryHandler(Context context, AsyncQueryListener listener) {
        super(context.getContentResolver());
        mListener = listener;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // Called on the thread whose looper this handler was built on, so the listener runs there
        // too.
        mListener.onQueryComplete(token, cookie, cursor);
    }
}
