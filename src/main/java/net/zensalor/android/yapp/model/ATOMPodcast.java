package net.zensalor.android.yapp.model;

import java.util.ArrayList;

/**
 * A podcast as read from a feed or a directory listing.
 */
public class ATOMPodcast {
    public String url;
    public String title;
    public String description;
    public String image_url;
    public boolean autoUpdate;
    public boolean isSubscribed;
    public ArrayList<PodcastEpisode> items = new ArrayList<PodcastEpisode>();
}
