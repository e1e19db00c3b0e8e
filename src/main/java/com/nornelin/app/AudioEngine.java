/*
 * Plays mechanical-keyboard sounds for key presses and releases from one process-wide instance
 * built on the application context. Construction creates a SoundPool and loads the default pack.
 * loadPack lists the audio files in an asset folder, loads each one into the pool and files its id
 * into one of eight buckets, chosen by press or release and by key category. playKey picks a
 * random sample from the matching bucket, falling back to broader buckets, then shapes it with
 * optional burst gain, pitch jitter and stereo panning. The public fields are read on every
 * stroke, so a change from the settings screen applies from the next key on.
 */
package com.nornelin.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AudioEngine {
    private static final String TAG = "NornelinAudioEngine";
    /**
     * Single shared engine, created lazily by getInstance under the class lock.
     */
    private static AudioEngine instance;

    private final Context context;
    private SoundPool soundPool;
    private final Random random = new Random();

    // State parameters
    public float volume = 0.85f;
    public boolean playUpstroke = true;
    public boolean isSpatialEnabled = true;
    public boolean isBurstEnabled = true;
    public boolean isJitterEnabled = true;

    private String currentPackId = "holy-panda";
    /**
     * Maps bucket keys such as "press_space" or "release_standard" to the SoundPool ids loaded for
     * them. loadPack rebuilds it with all eight keys present, even when the folder yields no
     * files.
     */
    private final Map<String, List<Integer>> currentSamples = new HashMap<>();
    
    /**
     * Uptime in milliseconds of the previous played stroke, shared by presses and releases. It is
     * 0 until the first stroke, so that stroke always sees a large gap and gets no burst boost.
     */
    private long lastStrokeTime = 0;

    public static synchronized AudioEngine getInstance(Context context) {
        if (instance == null) {
            // Holding the application context keeps the engine from holding on to the activity or
            // service that first asked for it.
            instance = new AudioEngine(context.getApplicationContext());
        }
        return instance;
    }

    private AudioEngine(Context context) {
        this.context = context;
        // The pool must exist before loadPack runs, because loadPack unloads from it and loads
        // into it.
        initSoundPool();
        loadPack(currentPackId);
    }

    private void initSoundPool() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        soundPool = new SoundPool.Builder()
                .setMaxStreams(32)
                .setAudioAttributes(attributes)
                .build();
    }

    /**
     * Replaces the loaded samples with those in the asset folder SoundPacks/<packId>. It is
     * synchronized so that two loads cannot interleave their unload and refill steps. If listing
     * the folder fails, the buckets stay empty and playKey stays silent.
     */
    public synchronized void loadPack(String packId) {
        currentPackId = packId;
        // Free the old pack's decoded samples before their ids are dropped.
        for (List<Integer> ids : currentSamples.values()) {
            for (int id : ids) {
                soundPool.unload(id);
            }
        }
        currentSamples.clear();

        AssetManager assets = context.getAssets();
        String basePath = "SoundPacks/" + packId;

        // Initialize sub-buckets
        currentSamples.put("press_standard", new ArrayList<>());
        currentSamples.put("press_space", new ArrayList<>());
        currentSamples.put("press_enter", new ArrayList<>());
        currentSamples.put("press_back", new ArrayList<>());
        currentSamples.put("release_standard", new ArrayList<>());
        currentSamples.put("release_space", new ArrayList<>());
        currentSamples.put("release_enter", new ArrayList<>());
        currentSamples.put("release_back", new ArrayList<>());

        try {
            String[] files = assets.list(basePath);
            if (files != null) {
                for (String file : files) {
                    String lower = file.toLowerCase();
                    // Only names ending in .wav, .mp3 or .ogg are loaded, compared
                    // case-insensitively; anything else in the folder is skipped.
                    if (!lower.endsWith(".wav") && !lower.endsWith(".mp3") && !lower.endsWith(".ogg")) {
                        continue;
                    }

                    // Try-with-resources closes the descriptor after it has been passed to
                    // SoundPool.load. A file that fails to open is logged and skipped without
                    // stopping the rest of the loop.
                    try (AssetFileDescriptor descriptor = assets.openFd(basePath + "/" + file)) {
                        int soundId = soundPool.load(descriptor, 1);

                        // A name containing "release" or "-up" counts as a release sample. For
                        // example, "space-up.wav" goes to release_space and "Return1.ogg" goes to
                        // press_enter.
                        boolean isUpstroke = lower.contains("release") || lower.contains("-up");
                        String state = isUpstroke ? "release_" : "press_";

                        // Categories are tested in the order space, enter, back, so a name
                        // matching more than one lands in the first match; any unmatched name goes
                        // to standard.
                        if (lower.contains("space")) {
                            currentSamples.get(state + "space").add(soundId);
                        } else if (lower.contains("enter") || lower.contains("return")) {
                            currentSamples.get(state + "enter").add(soundId);
                        } else if (lower.contains("back") || lower.contains("delete")) {
                            currentSamples.get(state + "back").add(soundId);
                        } else {
                            currentSamples.get(state + "standard").add(soundId);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Failed loading sample: " + file, e);
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error listing sound pack folder: " + basePath, e);
        }
        
        Log.i(TAG, "Loaded pack: " + packId + " with " + currentSamples.get("press_standard").size() + " standard samples.");
    }

    /**
     * Sounds one key stroke, with isDown choosing between the press and release buckets. It
     * returns without sound when release sounds are off, when SmartMuteManager reports a call
     * mute, or when no bucket in the fallback chain has samples.
     */
    public void playKey(int keyCode, boolean isDown) {
        // Skip if up stroke is disabled
        if (!isDown && !playUpstroke) {
            return;
        }

        // Smart Mute Check
        if (SmartMuteManager.getInstance(context).isSmartMuted()) {
            return;
        }

        String actionPrefix = isDown ? "press_" : "release_";
        List<Integer> bucket = currentSamples.get(actionPrefix + getCategoryKey(keyCode));

        // If target specialized bucket is empty, fallback to standard bucket of same action
        if (bucket == null || bucket.isEmpty()) {
            bucket = currentSamples.get(actionPrefix + "standard");
        }

        // If standard bucket is empty, fallback to press standard
        if ((bucket == null || bucket.isEmpty()) && !isDown) {
            bucket = currentSamples.get("press_standard");
        }

        if (bucket == null || bucket.isEmpty()) {
            return; // No samples available, stay silent
        }

        // Choose random variant
        int soundId = bucket.get(random.nextInt(bucket.size()));

        // ── HUMAN REALISM PHYSICS ──
        long currentTime = SystemClock.uptimeMillis();
        long timeSinceLast = currentTime - lastStrokeTime;
        // The time is updated before the effect checks, so every played stroke, press or release,
        // resets the gap.
        lastStrokeTime = currentTime;

        // 1. Burst Mode: strokes less than 110ms apart get a gain boost
        float burstGain = 1.0f;
        // The boost applies only to gaps of 6 to 109 ms; a gap of 5 ms or less gets no boost.
        if (isBurstEnabled && timeSinceLast < 110 && timeSinceLast > 5) {
            burstGain = 1.10f; // +0.8 dB gain multiplier
        }

        // 2. Acoustic Jitter Variance (Pitch Shift)
        float pitch = 1.0f;
        if (isJitterEnabled) {
            // 0.98f to 1.02f random variance
            pitch = 0.98f + (random.nextFloat() * 0.04f);
        }

        // 3. Spatial Panning (Stereo balance)
        float panLeft = 1.0f;
        float panRight = 1.0f;
        if (isSpatialEnabled) {
            float pan = getSpatialPan(keyCode);
            // Linear attenuation of the opposite channel
            panLeft = pan <= 0 ? 1.0f : 1.0f - pan;
            panRight = pan >= 0 ? 1.0f : 1.0f + pan;
        }

        // 4. Volume calculation
        float finalVolume = volume * burstGain;
        // Clamped to SoundPool's 0..1 range. Volume 0.85 with burst gives 0.935, while volume 1.0
        // with burst would give 1.1 and is cut to 1.0.
        finalVolume = Math.max(0f, Math.min(1f, finalVolume));

        // Each channel plays at the clamped volume times its pan factor, with priority 1, no loop,
        // and the jittered pitch as the playback rate.
        soundPool.play(soundId, finalVolume * panLeft, finalVolume * panRight, 1, 0, pitch);
    }

    /**
     * Maps a key code to a bucket suffix. Numpad Enter shares "enter", forward delete shares
     * "back", and every other key is "standard".
     */
    private String getCategoryKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SPACE:
                return "space";
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                return "enter";
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_FORWARD_DEL:
                return "back";
            default:
                return "standard";
        }
    }

    /**
     * Stereo position of a key.
     * Returns: negative values pan left, 0.0 is center, positive values pan right.
     */
    public static float getSpatialPan(int keyCode) {
        // Keys not listed, such as F, R or V, fall to the default case and sound centred.
        switch (keyCode) {
            // Right edge (0, 9, L, O, P, right Shift, right Ctrl, Enter, Backspace)
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_9:
            case KeyEvent.KEYCODE_L:
            case KeyEvent.KEYCODE_O:
            case KeyEvent.KEYCODE_P:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                return 0.55f;

            // Left edge (1, 2, A, Q, Z, left Shift, Tab, left Ctrl, Caps Lock)
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_A:
            case KeyEvent.KEYCODE_Q:
            case KeyEvent.KEYCODE_Z:
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_TAB:
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CAPS_LOCK:
                return -0.55f;

            // Left inner (3, 4, C, D, E, S, W, X)
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_C:
            case KeyEvent.KEYCODE_D:
            case KeyEvent.KEYCODE_E:
            case KeyEvent.KEYCODE_S:
            case KeyEvent.KEYCODE_W:
            case KeyEvent.KEYCODE_X:
                return -0.28f;

            // Center (5, 6, B, G, H, N, T, Y, Space)
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_B:
            case KeyEvent.KEYCODE_G:
            case KeyEvent.KEYCODE_H:
            case KeyEvent.KEYCODE_N:
            case KeyEvent.KEYCODE_T:
            case KeyEvent.KEYCODE_Y:
            case KeyEvent.KEYCODE_SPACE:
                return 0.0f;

            // Right inner (7, 8, I, J, K, M, U)
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_I:
            case KeyEvent.KEYCODE_J:
            case KeyEvent.KEYCODE_K:
            case KeyEvent.KEYCODE_M:
            case KeyEvent.KEYCODE_U:
                return 0.28f;

            default:
                return 0.0f;
        }
    }

    /**
     * Returns the id last passed to loadPack, even when that pack's folder yielded no samples.
     */
    public String getCurrentPackId() {
        return currentPackId;
    }
}
