/*
 * Maps two kinds of system broadcast onto PlaybackService actions. Audio becoming noisy always
 * pauses, and a media button key down is mapped by its key code. Whichever branch picks an action,
 * one explicit service intent carries it. When no action is chosen, nothing is started.
 */
package net.zensalor.android.yapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import net.zensalor.android.yapp.service.PlaybackService;

/**
 * Turns headset unplugging (audio becoming noisy) and media button presses into PlaybackService
 * actions.
 */
public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stays null for other broadcasts, key up events and unmapped keys, and the check below
        // turns each of these into a no-op.
        String serviceAction = null;

        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            serviceAction = PlaybackService.SERVICE_PAUSE;
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only key down acts, so one press gives one action.
            if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                serviceAction = getServiceActionForKey(keyEvent.getKeyCode());
            }
        }

        if (serviceAction != null) {
            Intent serviceIntent = new Intent(context, PlaybackService.class);
            serviceIntent.setAction(serviceAction);
            context.startService(serviceIntent);
        }
    }

    /**
     * Returns the PlaybackService action for a media key, or null for keys this player does not
     * handle. Next and previous share their actions with fast forward and rewind:
     * KEYCODE_MEDIA_NEXT gives SERVICE_FORWARD_30, just as KEYCODE_MEDIA_FAST_FORWARD does.
     */
    private static String getServiceActionForKey(int keyCode) {
        switch (keyCode) {
        // The headset hook, the single button on many wired headsets, toggles playback just like
        // play/pause.
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        case KeyEvent.KEYCODE_HEADSETHOOK:
            return PlaybackService.SERVICE_TOGGLE_PLAY;
        case KeyEvent.KEYCODE_MEDIA_PLAY:
            return PlaybackService.SERVICE_RESUME_PLAYING;
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
            return PlaybackService.SERVICE_PAUSE;
        case KeyEvent.KEYCODE_MEDIA_STOP:
            return PlaybackService.SERVICE_STOP_PLAYBACK;
        case KeyEvent.KEYCODE_MEDIA_NEXT:
        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            return PlaybackService.SERVICE_FORWARD_30;
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
        case KeyEvent.KEYCODE_MEDIA_REWIND:
            return PlaybackService.SERVICE_BACK_30;
        default:
            return null;
        }
    }
}
