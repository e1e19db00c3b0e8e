package com.nornelin.app;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test-only shadow, set in robolectric.properties. Robolectric leaves SoundPool.load(AssetFileDescriptor)
 * unshadowed, so every sample would get id 0; here each gets its start offset in the resource apk,
 * which tells the buckets apart. It also records unloads. The static helpers read what the engine
 * played and unloaded.
 */
@Implements(SoundPool.class)
public class AssetSoundPool extends ShadowSoundPool {
    private final List<Integer> unloaded = new ArrayList<>();

    @Implementation
    protected int _load(FileDescriptor fd, long offset, long length, int priority) {
        return (int) offset;
    }

    @Implementation
    protected boolean unload(int soundID) {
        return unloaded.add(soundID);
    }

    /** The sound id that loadPack gives SoundPacks/<pack>/<file>. */
    static int idOf(String pack, String file) throws IOException {
        try (AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets()
                .openFd("SoundPacks/" + pack + "/" + file)) {
            return (int) descriptor.getStartOffset();
        }
    }

    /** True when the id is one of the pack's two plain press variants, key1.wav and key2.wav. */
    static boolean isPlainPress(String pack, int id) throws IOException {
        return id == idOf(pack, "key1.wav") || id == idOf(pack, "key2.wav");
    }

    /** This shadow of the engine's pool. */
    private static AssetSoundPool poolOf(AudioEngine engine) {
        SoundPool pool = ReflectionHelpers.getField(engine, "soundPool");
        return Shadow.extract(pool);
    }

    /** Every play on the engine's pool so far, oldest first. */
    static List<Playback> plays(AudioEngine engine) {
        return ReflectionHelpers.getField(poolOf(engine), "playedSounds");
    }

    /** Every sound id unloaded from the engine's pool so far, oldest first. */
    static List<Integer> unloads(AudioEngine engine) {
        return poolOf(engine).unloaded;
    }

    /**
     * Drops the app's singletons, which outlive a test in the same sandbox, and moves the clock
     * past the burst window of a fresh engine.
     */
    static void reset() {
        ReflectionHelpers.setStaticField(AudioEngine.class, "instance", null);
        ReflectionHelpers.setStaticField(SmartMuteManager.class, "instance", null);
        SystemClock.sleep(1000);
    }
}
