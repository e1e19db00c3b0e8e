/*
 * Listens to hardware key events across the system and forwards them to the shared AudioEngine as
 * press and release sounds. onServiceConnected records the running instance for MainActivity's
 * status check and requests key event filtering. onKeyEvent tracks held keys so that each physical
 * press sounds once. It never consumes an event, so typing behaves as normal.
 */
package com.nornelin.app;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import java.util.HashSet;
import java.util.Set;

public class NornelinAccessibilityService extends AccessibilityService {
    private static final String TAG = "NornelinAccessibility";
    /**
     * Set while the service is connected and cleared in onDestroy; isRunning reads only this
     * field.
     */
    private static NornelinAccessibilityService activeInstance;

    private AudioEngine audioEngine;
    /**
     * Key codes currently held. A code stays in the set from its first ACTION_DOWN until its
     * ACTION_UP.
     */
    private final Set<Integer> pressedKeys = new HashSet<>();

    public static boolean isRunning() {
        return activeInstance != null;
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        activeInstance = this;
        audioEngine = AudioEngine.getInstance(this);

        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.notificationTimeout = 50;
        // This flag makes the system deliver onKeyEvent; without it, no key sounds play from this
        // service.
        info.flags = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        setServiceInfo(info);

        Log.i(TAG, "Nornelin Accessibility Service Connected and Monitoring Hardware Keyboards!");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Global noop
    }

    @Override
    public void onInterrupt() {
        Log.i(TAG, "Nornelin Accessibility Service Interrupted");
    }

    @Override
    public void onDestroy() {
        activeInstance = null;
        super.onDestroy();
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        if (audioEngine == null) {
            // Guards against a null engine if a key event arrives before onServiceConnected.
            audioEngine = AudioEngine.getInstance(this);
        }

        int keyCode = event.getKeyCode();
        int action = event.getAction();

        if (action == KeyEvent.ACTION_DOWN) {
            boolean shouldPlay = false;
            synchronized (pressedKeys) {
                // Check if already down for anti-rattle and repeat suppression
                if (!pressedKeys.contains(keyCode)) {
                    // Only play down sound on initial strike (not system auto-repeat)
                    if (event.getRepeatCount() == 0) {
                        pressedKeys.add(keyCode);
                        shouldPlay = true;
                    }
                }
            }
            // playKey is called outside the lock, so sound playback never holds pressedKeys.
            if (shouldPlay) {
                audioEngine.playKey(keyCode, true);
            }
        } else if (action == KeyEvent.ACTION_UP) {
            synchronized (pressedKeys) {
                // A release always clears the key, so its next press sounds again even when the
                // engine has upstroke sounds turned off.
                pressedKeys.remove(keyCode);
            }
            // Always play keyup sound (if enabled inside AudioEngine)
            audioEngine.playKey(keyCode, false);
        }

        // Pass intercept flag as false to let keys interact with the normal system input flows (return false)
        return false;
    }
}
