package net.zensalor.android.yapp.model.otto;

/**
 * A feed refresh started (complete false) or ended (complete true).
 */
public class PodcastDetailsRefreshingEvent {
    public final String podcastUrl;
    public final boolean complete;

    public PodcastDetailsRefreshingEvent(String podcastUrl, boolean complete) {
        this.podcastUrl = podcastUrl;
        this.complete = complete;
    }
}
