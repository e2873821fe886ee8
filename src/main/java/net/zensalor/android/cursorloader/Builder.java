/*
 * Collects the parts of a content query through chained setters and turns them into a support
 * CursorLoader in build(). Each setter replaces what an earlier call set, except
 * addProjectionColumn, which appends in call order. build() only reads this state, so it can be
 * called again to get another loader with the same query.
 */
package net.zensalor.android.cursorloader;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import java.util.ArrayList;

/**
 * Builds a support CursorLoader step by step. Without added columns the projection is null (all
 * columns).
 */
public class Builder {
    public enum Sort {
        ASC, DESC
    }

    private final Context mContext;
    private final ArrayList<String> mProjection = new ArrayList<String>();
    private Uri mUri;
    private SelectPart mSelectPart;
    private String mSortOrder;

    public Builder(Context context) {
        mContext = context;
    }

    public Builder uri(Uri uri) {
        mUri = uri;
        return this;
    }

    public Builder addProjectionColumn(String column) {
        mProjection.add(column);
        return this;
    }

    public Builder select(SelectPart selectPart) {
        mSelectPart = selectPart;
        return this;
    }

    public Builder sort(String column, Sort sort) {
        // For example, sort("pub_date", Sort.DESC) yields "pub_date DESC". A later call replaces
        // it, so only one sort column is kept.
        mSortOrder = column + " " + sort.name();
        return this;
    }

    public CursorLoader build() {
        String[] projection = null;
        if (!mProjection.isEmpty()) {
            projection = mProjection.toArray(new String[mProjection.size()]);
        }
        String selection = null;
        String[] selectionArgs = null;
        if (mSelectPart != null) {
            selection = mSelectPart.getSelection();
            selectionArgs = mSelectPart.getSelectionArgs();
        }
        return new CursorLoader(mContext, mUri, projection, selection, selectionArgs, mSortOrder);
    }
}
