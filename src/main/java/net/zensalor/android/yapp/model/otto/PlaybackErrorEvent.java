package net.zensalor.android.yapp.model.otto;

/**
 * Posted when the media player fails.
 */
public class PlaybackErrorEvent {
}
