/*
 * Decides whether key sounds should be held back because the device audio is in a call. One
 * instance, built on the application context, holds the autoMuteOnCalls choice. isSmartMuted reads
 * the AudioManager mode afresh on each call, so it follows calls starting and ending without any
 * listener.
 */
package com.nornelin.app;

import android.content.Context;
import android.media.AudioManager;

public class SmartMuteManager {
    private static SmartMuteManager instance;
    private final Context context;
    private final AudioManager audioManager;

    public boolean autoMuteOnCalls = true;

    private SmartMuteManager(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized SmartMuteManager getInstance(Context context) {
        if (instance == null) {
            instance = new SmartMuteManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isSmartMuted() {
        // Reports not muted when the option is off or when no AudioManager was obtained.
        if (!autoMuteOnCalls || audioManager == null) {
            return false;
        }
        int mode = audioManager.getMode();
        // Check MODE_IN_CALL or MODE_IN_COMMUNICATION audio modes
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
    }

    /**
     * Gives display text while muted and null otherwise, so callers must handle null.
     */
    public String getMuteReason() {
        if (isSmartMuted()) {
            return "Call Active (Zoom / Meet / Teams)";
        }
        return null;
    }
}
