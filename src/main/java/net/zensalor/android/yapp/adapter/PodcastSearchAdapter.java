/*
 * Shows an in-memory list of ATOMPodcast results. setItems swaps the list and redraws, and getView
 * inflates a tile only when no recycled view is given, then fills in the tile's title and image.
 */
package net.zensalor.android.yapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.ArrayList;

import net.zensalor.android.yapp.R;
import net.zensalor.android.yapp.model.ATOMPodcast;

/**
 * Podcast tiles, title and image, for a list of search or suggestion results.
 */
public class PodcastSearchAdapter extends BaseAdapter {

    private final Context mContext;
    private final AQuery mAQuery;
    /**
     * Must not be null, because getCount calls size() on it.
     */
    private ArrayList<ATOMPodcast> mItems;

    public PodcastSearchAdapter(Context context, ArrayList<ATOMPodcast> items) {
        mContext = context;
        mAQuery = new AQuery(context);
        mItems = items;
    }

    public void setItems(ArrayList<ATOMPodcast> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ATOMPodcast getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change when setItems swaps the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.item_podcast_fullbleed, parent, false);
        }
        // Title and image are set on every call, so a recycled tile never keeps the previous
        // podcast.
        ATOMPodcast podcast = getItem(position);
        ((TextView) v.findViewById(R.id.textViewPodcastTitle)).setText(podcast.title);
        mAQuery.id(v.findViewById(R.id.imageViewPodcastImage))
                .image(podcast.image_url, true, true, 0, R.drawable.ic_launcher);
        return v;
    }
}
