/*
 * Drives the AudioEngine singleton directly and checks, through the pool shadow, which sample each
 * stroke picks, when a stroke stays silent, and what volume, pan and rate it carries. setUp drops
 * the singletons and advances the clock before getInstance, so each test gets a fresh engine that
 * is outside any burst.
 */
package com.nornelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool.Playback;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AudioEngine engine;

    @Before
    public void setUp() {
        AssetSoundPool.reset();
        engine = AudioEngine.getInstance(context);
    }

    /** Plays one stroke and returns what the pool was asked to play, or null for silence. */
    private Playback play(int keyCode, boolean isDown) {
        List<Playback> plays = AssetSoundPool.plays(engine);
        int before = plays.size();
        engine.playKey(keyCode, isDown);
        // The list is the pool's own recorded list, so growth after playKey means the stroke
        // sounded. If it sounded twice, only the last play is returned.
        return plays.size() > before ? plays.get(plays.size() - 1) : null;
    }

    private void assertSample(String pack, String file, int keyCode, boolean isDown) throws Exception {
        // A silent stroke makes play return null, so this throws instead of failing with the
        // message.
        assertEquals(pack + "/" + file, AssetSoundPool.idOf(pack, file), play(keyCode, isDown).soundId);
    }

    private void assertStandardPress(String pack, int keyCode, boolean isDown) throws Exception {
        // Ordinary presses pick key1 or key2, so either id passes.
        assertTrue(AssetSoundPool.isPlainPress(pack, play(keyCode, isDown).soundId));
    }

    @Test
    public void samplesAreSortedByNameAndFallBack() throws Exception {
        // No loadPack call yet: a fresh engine already plays holy-panda, where each special key
        // shares its sample with its numpad or forward twin.
        assertSample("holy-panda", "space.wav", KeyEvent.KEYCODE_SPACE, true);
        assertSample("holy-panda", "enter.wav", KeyEvent.KEYCODE_ENTER, true);
        assertSample("holy-panda", "enter.wav", KeyEvent.KEYCODE_NUMPAD_ENTER, true);
        assertSample("holy-panda", "back.wav", KeyEvent.KEYCODE_DEL, true);
        assertSample("holy-panda", "back.wav", KeyEvent.KEYCODE_FORWARD_DEL, true);
        assertStandardPress("holy-panda", KeyEvent.KEYCODE_A, true);
        assertSample("holy-panda", "key-up.wav", KeyEvent.KEYCODE_SPACE, false);

        engine.loadPack("mx-blue");
        assertSample("mx-blue", "return.wav", KeyEvent.KEYCODE_ENTER, true);
        assertSample("mx-blue", "delete.wav", KeyEvent.KEYCODE_DEL, true);
        assertSample("mx-blue", "release.wav", KeyEvent.KEYCODE_A, false);

        engine.loadPack("typewriter");
        // In typewriter an upstroke is expected to sound as a plain press rather than a release
        // sample.
        assertStandardPress("typewriter", KeyEvent.KEYCODE_SPACE, false);

        engine.loadPack("no-such-pack");
        // A pack without assets must leave the engine silent, not still playing typewriter.
        assertNull(play(KeyEvent.KEYCODE_A, true));
    }

    @Test
    public void upstrokeSwitchAndCallsSilenceStrokes() {
        SmartMuteManager mute = SmartMuteManager.getInstance(context);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // With upstrokes off, releases are silent while presses still play and no mute reason is
        // set.
        engine.playUpstroke = false;
        assertNull(play(KeyEvent.KEYCODE_A, false));
        assertNotNull(play(KeyEvent.KEYCODE_A, true));
        assertNull(mute.getMuteReason());

        // Both call modes must silence presses and set a reason; the last mode stays set for the
        // lines below.
        for (int mode : new int[] {AudioManager.MODE_IN_CALL, AudioManager.MODE_IN_COMMUNICATION}) {
            audio.setMode(mode);
            assertNull(play(KeyEvent.KEYCODE_A, true));
            assertNotNull(mute.getMuteReason());
        }
        // Turning auto-mute off restores sound and clears the reason even though the communication
        // mode is still active.
        mute.autoMuteOnCalls = false;
        assertNotNull(play(KeyEvent.KEYCODE_A, true));
        assertNull(mute.getMuteReason());
    }

    @Test
    public void volumeBurstJitterAndPanShapeEachPlay() {
        // With jitter and pan off, rate stays at 1 and both channels carry the raw 0.5.
        engine.isJitterEnabled = false;
        engine.isSpatialEnabled = false;
        engine.volume = 0.5f;
        Playback first = play(KeyEvent.KEYCODE_A, true);
        assertEquals(0.5f, first.leftVolume, 1e-6);
        assertEquals(0.5f, first.rightVolume, 1e-6);
        assertEquals(1f, first.rate, 0);
        // SystemClock.sleep advances Robolectric's clock. A 50 ms gap counts as a burst and lifts
        // 0.5 to 0.55, while the 5 ms and 110 ms gaps after it get no boost.
        SystemClock.sleep(50);
        assertEquals(0.55f, play(KeyEvent.KEYCODE_A, true).leftVolume, 1e-6);
        SystemClock.sleep(5);
        assertEquals(0.5f, play(KeyEvent.KEYCODE_A, true).leftVolume, 1e-6);
        SystemClock.sleep(110);
        assertEquals(0.5f, play(KeyEvent.KEYCODE_A, true).leftVolume, 1e-6);
        engine.isBurstEnabled = false;
        SystemClock.sleep(50);
        assertEquals(0.5f, play(KeyEvent.KEYCODE_A, true).leftVolume, 1e-6);
        engine.isBurstEnabled = true;
        // At 0.95 the boosted volume is expected to be capped at 1.
        engine.volume = 0.95f;
        SystemClock.sleep(50);
        assertEquals(1f, play(KeyEvent.KEYCODE_A, true).leftVolume, 1e-6);

        engine.volume = 1f;
        engine.isSpatialEnabled = true;
        // A one second gap ends any burst, so full volume shows the pan alone: A gives 1 left and
        // 0.45 right, and P mirrors it.
        SystemClock.sleep(1000);
        Playback left = play(KeyEvent.KEYCODE_A, true);
        assertEquals(1f, left.leftVolume, 1e-6);
        assertEquals(0.45f, left.rightVolume, 1e-6);
        SystemClock.sleep(1000);
        Playback right = play(KeyEvent.KEYCODE_P, true);
        assertEquals(0.45f, right.leftVolume, 1e-6);
        assertEquals(1f, right.rightVolume, 1e-6);

        engine.isJitterEnabled = true;
        boolean varied = false;
        // All twenty rates must stay within two percent of 1, and at least one must differ from 1,
        // which proves jitter acts.
        for (int i = 0; i < 20; i++) {
            float rate = play(KeyEvent.KEYCODE_A, true).rate;
            assertTrue(rate >= 0.98f && rate <= 1.02f);
            varied |= rate != 1f;
        }
        assertTrue(varied);
    }
}
