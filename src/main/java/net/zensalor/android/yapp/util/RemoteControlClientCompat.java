/*
 * Lets callers use RemoteControlClient through one class. Its constants mirror the platform's,
 * each of its methods forwards to the single wrapped client, and editMetadata wraps the platform
 * editor so changes can be chained and then committed with apply. Deprecation warnings are
 * suppressed for the whole class.
 */
package net.zensalor.android.yapp.util;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * Wraps the platform RemoteControlClient: transport flags, playback state and metadata.
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientCompat {
    /**
     * These flags are bits that are OR-ed together for setTransportControlFlags, for example
     * FLAG_KEY_MEDIA_PLAY | FLAG_KEY_MEDIA_PAUSE.
     */
    public static final int FLAG_KEY_MEDIA_PLAY = RemoteControlClient.FLAG_KEY_MEDIA_PLAY;
    public static final int FLAG_KEY_MEDIA_PAUSE = RemoteControlClient.FLAG_KEY_MEDIA_PAUSE;
    public static final int FLAG_KEY_MEDIA_STOP = RemoteControlClient.FLAG_KEY_MEDIA_STOP;
    public static final int FLAG_KEY_MEDIA_NEXT = RemoteControlClient.FLAG_KEY_MEDIA_NEXT;
    public static final int FLAG_KEY_MEDIA_PREVIOUS = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS;

    /**
     * Values passed to setPlaybackState.
     */
    public static final int PLAYSTATE_PLAYING = RemoteControlClient.PLAYSTATE_PLAYING;
    public static final int PLAYSTATE_PAUSED = RemoteControlClient.PLAYSTATE_PAUSED;
    public static final int PLAYSTATE_STOPPED = RemoteControlClient.PLAYSTATE_STOPPED;

    private final RemoteControlClient mRemoteControlClient;

    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        mRemoteControlClient = new RemoteControlClient(mediaButtonIntent);
    }

    /**
     * Exposes the platform object for calls that need the real type rather than this wrapper.
     */
    public RemoteControlClient getRemoteControlClient() {
        return mRemoteControlClient;
    }

    public void setTransportControlFlags(int transportControlFlags) {
        mRemoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    public void setPlaybackState(int state) {
        mRemoteControlClient.setPlaybackState(state);
    }

    /**
     * With startEmpty true the editor begins with no metadata. With false it starts from what was
     * applied before.
     */
    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        return new MetadataEditorCompat(mRemoteControlClient.editMetadata(startEmpty));
    }

    /**
     * Chains metadata changes; apply() hands them to the client.
     */
    public static class MetadataEditorCompat {
        public static final int METADATA_KEY_ARTWORK = RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK;

        private final RemoteControlClient.MetadataEditor mEditor;

        /**
         * Private, so editors can only be obtained through editMetadata.
         */
        private MetadataEditorCompat(RemoteControlClient.MetadataEditor editor) {
            mEditor = editor;
        }

        /**
         * Each put returns this, so editMetadata(true).putString(k,
         * v).putBitmap(METADATA_KEY_ARTWORK, b).apply() can be written as one statement.
         */
        public MetadataEditorCompat putString(int key, String value) {
            mEditor.putString(key, value);
            return this;
        }

        public MetadataEditorCompat putLong(int key, long value) {
            mEditor.putLong(key, value);
            return this;
        }

        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            mEditor.putBitmap(key, bitmap);
            return this;
        }

        /**
         * Until apply runs, the puts are held in the editor and the client shows nothing new.
         */
        public void apply() {
            mEditor.apply();
        }
    }
}
