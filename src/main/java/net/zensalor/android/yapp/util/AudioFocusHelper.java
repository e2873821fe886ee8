/*
 * Sits between the platform AudioManager and a MusicFocusable. requestFocus and abandonFocus
 * register this object as the focus listener. The system's later callbacks are reduced to gained
 * or lost, with a flag saying whether lowering the volume is enough.
 */
package net.zensalor.android.yapp.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons music audio focus, and reports focus changes to a MusicFocusable.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager mAudioManager;
    private final MusicFocusable mFocusable;

    public AudioFocusHelper(Context context, MusicFocusable focusable) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
    }

    /** Returns true when focus was granted. */
    public boolean requestFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /** Returns true when focus was given up. */
    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Full and transient loss both report no ducking. Only the can-duck case passes true, and
        // any other code is ignored.
        switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN:
            mFocusable.onGainedAudioFocus();
            break;
        case AudioManager.AUDIOFOCUS_LOSS:
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            mFocusable.onLostAudioFocus(false);
            break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            mFocusable.onLostAudioFocus(true);
            break;
        default:
        }
    }
}
