/*
 * Binds episode rows from cursors whose columns may vary, and keeps a set of checked episode ids
 * for a multi-select mode. bindView reads every column through getString and getLong, which give
 * null or 0 for a column the cursor lacks. It then builds the status line with getStatusText and
 * picks the row background from the checked state. The multi-mode methods change mMultiMode and
 * mCheckedIds and then call notifyDataSetChanged so visible rows are rebound, and
 * getCheckedEpisodeUris turns the ids into episode URIs.
 */
package net.zensalor.android.yapp.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.HashSet;

import net.zensalor.android.yapp.R;
import net.zensalor.android.yapp.provider.PodcastContract;

/**
 * Episode rows: title, a subtitle (publish date, or the podcast's title), a status line and, when
 * the layout has it, the podcast's image. Columns missing from the cursor are skipped. In multi
 * mode the checked rows are highlighted.
 */
public class EpisodeCursorAdapter extends ResourceCursorAdapter {

    /**
     * Background of a checked row, used in place of the card frame while the row is checked.
     */
    private static final int COLOR_CHECKED = 0x6633b5e5;

    private final boolean mShowPodcastTitle;
    private final boolean mUseCards;
    private final AQuery mAQuery;

    /**
     * Ids of checked rows, kept across cursor swaps and cleared only by exitMultiMode. As a set,
     * it stores an id that is checked twice only once.
     */
    private final HashSet<Long> mCheckedIds = new HashSet<Long>();
    private boolean mMultiMode;

    public EpisodeCursorAdapter(Context context, int layout) {
        this(context, layout, false, false);
    }

    /**
     * @param showPodcastTitle the subtitle names the episode's podcast instead of its publish date
     * @param useCards rows are drawn as cards
     */
    public EpisodeCursorAdapter(Context context, int layout, boolean showPodcastTitle, boolean useCards) {
        // No flags: the loader that owns the cursor watches it.
        super(context, layout, null, 0);
        mShowPodcastTitle = showPodcastTitle;
        mUseCards = useCards;
        mAQuery = new AQuery(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView title = (TextView) view.findViewById(R.id.textViewEpisodeTitle);
        title.setText(Html.fromHtml(getString(cursor, "title")));

        TextView subtitle = (TextView) view.findViewById(R.id.textViewEpisodeSubtitle);
        if (mShowPodcastTitle) {
            subtitle.setText(getString(cursor, "podcast_title"));
        } else {
            subtitle.setText(DateUtils.getRelativeTimeSpanString(getLong(cursor, "pub_date"),
                    System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
        }

        ((TextView) view.findViewById(R.id.textViewEpisodeStatus)).setText(getStatusText(cursor));

        ImageView image = (ImageView) view.findViewById(R.id.imageViewEpisodePodcastImage);
        if (image != null) {
            // Memory and file caching are on, there is no target width, and the launcher icon is
            // the fallback. Layouts without this image view skip the step.
            mAQuery.id(image).image(getString(cursor, "image"), true, true, 0, R.drawable.ic_launcher);
        }

        // Ids count as checked only in multi mode, so ids recorded through setChecked outside it
        // do not show until multi mode starts.
        boolean checked = mMultiMode && mCheckedIds.contains(getLong(cursor, "_id"));
        // Every branch sets a background because rows are recycled and may still carry the
        // previous row's look.
        view.setActivated(checked);
        if (checked) {
            view.setBackgroundColor(COLOR_CHECKED);
        } else if (mUseCards) {
            view.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Checks in a fixed order: download in progress, failed download, playback progress, then
     * downloaded. The first match wins, so a downloaded episode that has been played shows its
     * percentage, and anything else gives an empty line.
     */
    private static String getStatusText(Cursor cursor) {
        String status = getString(cursor, "status");
        long position = getLong(cursor, "position");
        long duration = getLong(cursor, "duration");
        if ("downloading".equals(status)) {
            return "Downloading " + getLong(cursor, "download_progress") + "%";
        } else if ("failed".equals(status)) {
            return "Download failed";
        } else if (position > 0 && duration > 0) {
            // Computed in long arithmetic, so position * 100 cannot overflow. For example,
            // position 30000 and duration 120000 give "25% played".
            return (position * 100 / duration) + "% played";
        } else if ("downloaded".equals(status)) {
            return "Downloaded";
        }
        return "";
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // An index of -1 means the cursor lacks the column, which lets one adapter serve queries
        // with different projections.
        return index == -1 ? null : cursor.getString(index);
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index == -1 ? 0 : cursor.getLong(index);
    }

    public void enterMultiMode() {
        mMultiMode = true;
        notifyDataSetChanged();
    }

    public void exitMultiMode() {
        mMultiMode = false;
        mCheckedIds.clear();
        notifyDataSetChanged();
    }

    public void setChecked(long id, boolean checked) {
        if (checked) {
            mCheckedIds.add(id);
        } else {
            mCheckedIds.remove(id);
        }
        notifyDataSetChanged();
    }

    public void toggleChecked(long id) {
        setChecked(id, !mCheckedIds.contains(id));
    }

    public int getCheckedItemCount() {
        return mCheckedIds.size();
    }

    public ArrayList<Uri> getCheckedEpisodeUris() {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // The order follows the HashSet, not the list.
        for (long id : mCheckedIds) {
            uris.add(ContentUris.withAppendedId(PodcastContract.Episodes.CONTENT_URI, id));
        }
        return uris;
    }
}
