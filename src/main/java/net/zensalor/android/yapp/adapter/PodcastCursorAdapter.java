/*
 * Binds podcast tiles from a cursor that must have title, image and num_podcasts columns.
 * PodcastProvider's podcasts_view supplies them, and there num_podcasts counts new episodes.
 */
package net.zensalor.android.yapp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.androidquery.AQuery;

import net.zensalor.android.yapp.R;
import net.zensalor.android.yapp.YAPPApplication;

/**
 * Podcast tiles: image, title and, when that setting is on, the count of new episodes.
 */
public class PodcastCursorAdapter extends ResourceCursorAdapter {

    private final AQuery mAQuery;

    public PodcastCursorAdapter(Context context, int layout) {
        // No flags: the loader that owns the cursor watches it.
        super(context, layout, null, 0);
        mAQuery = new AQuery(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.textViewPodcastTitle))
                .setText(cursor.getString(cursor.getColumnIndex("title")));

        // Memory and file caching are on, there is no target width, and the launcher icon is the
        // fallback.
        mAQuery.id(view.findViewById(R.id.imageViewPodcastImage)).image(cursor.getString(cursor.getColumnIndex("image")), true, true, 0, R.drawable.ic_launcher);

        TextView count = (TextView) view.findViewById(R.id.textViewNewEpisodeCount);
        int newEpisodes = cursor.getInt(cursor.getColumnIndex("num_podcasts"));
        // The badge shows only when the app setting allows it and there is at least one new
        // episode. Both branches set visibility because a recycled tile keeps its last state.
        if (YAPPApplication.getInstance().shouldShowNewEpisodeCount() && newEpisodes > 0) {
            count.setText(String.valueOf(newEpisodes));
            count.setVisibility(View.VISIBLE);
        } else {
            count.setVisibility(View.GONE);
        }
    }
}
