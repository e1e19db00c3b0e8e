/*
 * Feeds key events straight to the accessibility service and checks which of them reach the shared
 * AudioEngine as sounds. The service reports itself running from onServiceConnected until destroy,
 * and every onKeyEvent must return false, so no key is consumed.
 */
package com.nornelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSoundPool.Playback;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NornelinAccessibilityServiceTest {
    @Test
    public void eachStrokeSoundsOnceAndNoKeyIsConsumed() throws Exception {
        AssetSoundPool.reset();
        ServiceController<NornelinAccessibilityService> controller =
                Robolectric.buildService(NornelinAccessibilityService.class).create();
        NornelinAccessibilityService service = controller.get();
        service.onServiceConnected();
        assertTrue(NornelinAccessibilityService.isRunning());

        // Only three of the six events sound. Repeats are silent, and so is a down that arrives
        // while the key is still down. The up plays the release sample, and the down after it
        // plays the press again.
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE);
        assertFalse(service.onKeyEvent(KeyEvent.changeTimeRepeat(down, 0, 1)));
        assertFalse(service.onKeyEvent(down));
        assertFalse(service.onKeyEvent(KeyEvent.changeTimeRepeat(down, 0, 1)));
        assertFalse(service.onKeyEvent(down));
        assertFalse(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE)));
        assertFalse(service.onKeyEvent(down));

        // getInstance with the service returns the same engine that the service plays through.
        List<Playback> plays = AssetSoundPool.plays(AudioEngine.getInstance(service));
        int press = AssetSoundPool.idOf("holy-panda", "space.wav");
        int release = AssetSoundPool.idOf("holy-panda", "key-up.wav");
        assertEquals(List.of(press, release, press), plays.stream().map(p -> p.soundId).toList());

        controller.destroy();
        assertFalse(NornelinAccessibilityService.isRunning());
    }
}
