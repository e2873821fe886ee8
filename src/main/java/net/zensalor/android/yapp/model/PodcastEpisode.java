/*
 * Carries one episode between components as a Parcelable. writeToParcel writes the fields in a
 * fixed order, and the private Parcel constructor, reached through CREATOR, reads them back in
 * that same order.
 */
package net.zensalor.android.yapp.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode; link is its media URL and pubDate the raw date string from the feed.
 */
public class PodcastEpisode implements Parcelable {
    public String title;
    public String description;
    public String link;
    public String pubDate;
    public String podcast_url;
    public String podcast_image;
    public String podcast_name;
    public int position;
    public int duration;
    public int episode_id;

    public PodcastEpisode() {
    }

    /**
     * The reads must match writeToParcel field for field. A field added to one but not the other
     * shifts every later value.
     */
    private PodcastEpisode(Parcel in) {
        title = in.readString();
        description = in.readString();
        link = in.readString();
        pubDate = in.readString();
        podcast_url = in.readString();
        podcast_image = in.readString();
        podcast_name = in.readString();
        position = in.readInt();
        duration = in.readInt();
        episode_id = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(link);
        dest.writeString(pubDate);
        dest.writeString(podcast_url);
        dest.writeString(podcast_image);
        dest.writeString(podcast_name);
        dest.writeInt(position);
        dest.writeInt(duration);
        dest.writeInt(episode_id);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * The Parcelable contract needs this public static field named CREATOR to rebuild instances.
     */
    public static final Parcelable.Creator<PodcastEpisode> CREATOR = new Parcelable.Creator<PodcastEpisode>() {
        @Override
        public PodcastEpisode createFromParcel(Parcel in) {
            return new PodcastEpisode(in);
        }

        @Override
        public PodcastEpisode[] newArray(int size) {
            return new PodcastEpisode[size];
        }
    };
}
