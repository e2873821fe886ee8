package net.zensalor.android.yapp.model.otto;

/**
 * Whether playback runs, and the position in ms.
 */
public class PlaybackStatusEvent {
    public final boolean isPlaying;
    public final int position;

    public PlaybackStatusEvent(boolean isPlaying, int position) {
        this.isPlaying = isPlaying;
        this.position = position;
    }
}
