package net.zensalor.android.yapp.model.otto;

import net.zensalor.android.yapp.model.PodcastEpisode;

/**
 * The episode the playback service has loaded, with its duration in ms.
 */
public class PlaybackPodcastEpisodeEvent {
    public final int duration;
    public final PodcastEpisode episode;

    public PlaybackPodcastEpisodeEvent(int duration, PodcastEpisode episode) {
        this.duration = duration;
        this.episode = episode;
    }
}
