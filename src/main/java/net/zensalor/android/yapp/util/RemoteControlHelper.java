package net.zensalor.android.yapp.util;

import android.media.AudioManager;

/**
 * Registers a remote control client (lock screen controls) with the AudioManager.
 */
public class RemoteControlHelper {

    @SuppressWarnings("deprecation")
    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client) {
        audioManager.registerRemoteControlClient(client.getRemoteControlClient());
    }
}
