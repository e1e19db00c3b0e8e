/*
 * Opens MainActivity under Robolectric and checks several things: that its controls mirror and
 * change the shared AudioEngine and SmartMuteManager, that switch cards page and highlight, and
 * that the service warning follows the accessibility service. setUp resets the singletons and
 * takes the engine before any activity opens, so the screen and the test share one engine. Every
 * test calls open first, because each helper reads views from the activity it creates.
 * pause().resume() is used wherever the screen must pick up state that was changed outside it.
 */
package com.nornelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSoundPool.Playback;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Badge text whenever no mute reason applies.
     */
    private static final String LIVE = "● LIVE // ACOUSTICS ACTIVE";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private AudioEngine engine;

    @Before
    public void setUp() {
        AssetSoundPool.reset();
        engine = AudioEngine.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * setup runs create, start and resume, so listeners and state are in place before any view is
     * touched.
     */
    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private LinearLayout cards() {
        return view(R.id.container_switch_cards);
    }

    /**
     * Reads the stroke width of a card's background outline. The tests expect 4 for the current
     * pack's card and 2 for the rest.
     */
    private int stroke(int card) {
        return shadowOf((GradientDrawable) cards().getChildAt(card).getBackground()).getStrokeWidth();
    }

    @Test
    public void screenOpensWithEngineAndMuteState() {
        // Both flags are set before open, so the switches can only show them by reading the engine
        // and the mute manager.
        engine.playUpstroke = false;
        SmartMuteManager.getInstance(RuntimeEnvironment.getApplication()).autoMuteOnCalls = false;
        open();

        // A fresh engine's volume shows as 85 on both the bar and the label.
        assertEquals(85, ((SeekBar) view(R.id.seek_volume)).getProgress());
        assertEquals("85%", text(R.id.tv_volume_value));
        assertTrue(((Switch) view(R.id.switch_spatial)).isChecked());
        assertFalse(((Switch) view(R.id.switch_upstroke)).isChecked());
        assertTrue(((Switch) view(R.id.switch_burst)).isChecked());
        assertTrue(((Switch) view(R.id.switch_jitter)).isChecked());
        assertFalse(((Switch) view(R.id.switch_call_mute)).isChecked());
        assertEquals(LIVE, text(R.id.tv_smart_mute_badge));
        // Six cards fill a single page, and card 0, the current pack, has the thicker outline.
        assertEquals(6, cards().getChildCount());
        assertEquals(4, stroke(0));
        assertEquals(2, stroke(1));
        assertEquals("PAGE 1 OF 1", text(R.id.tv_page_indicator));
        assertFalse(view(R.id.btn_page_prev).isEnabled());
        assertFalse(view(R.id.btn_page_next).isEnabled());
    }

    @Test
    public void pagesMoveSixCardsAtATime() {
        // The activity pages over this same list, so adding a seventh item makes two pages. The
        // finally block removes it so later tests in the sandbox see the list unchanged.
        List<SoundPackManager.SwitchItem> all = SoundPackManager.getAllSwitches();
        SoundPackManager.SwitchItem extra = new SoundPackManager.SwitchItem("extra", "Extra", "Linear", "1g", "");
        all.add(extra);
        try {
            open();
            assertEquals("PAGE 1 OF 2", text(R.id.tv_page_indicator));
            assertFalse(view(R.id.btn_page_prev).isEnabled());
            view(R.id.btn_page_next).performClick();
            // The second next click comes on the last page and must not move past it, leaving one
            // card on page 2.
            view(R.id.btn_page_next).performClick();
            assertEquals("PAGE 2 OF 2", text(R.id.tv_page_indicator));
            assertEquals(1, cards().getChildCount());
            assertFalse(view(R.id.btn_page_next).isEnabled());
            assertTrue(view(R.id.btn_page_prev).isEnabled());
            view(R.id.btn_page_prev).performClick();
            assertEquals("PAGE 1 OF 2", text(R.id.tv_page_indicator));
            assertEquals(6, cards().getChildCount());
        } finally {
            all.remove(extra);
        }
    }

    @Test
    public void volumeBarAndButtonsSetTheEngine() {
        open();
        ((SeekBar) view(R.id.seek_volume)).setProgress(40);
        // setProgress fires the bar's listener, so the engine holds progress divided by 100.
        assertEquals(0.40f, engine.volume, 1e-6);
        assertEquals("40%", text(R.id.tv_volume_value));

        int[] buttons = {R.id.btn_vol_25, R.id.btn_vol_50, R.id.btn_vol_75, R.id.btn_vol_100};
        for (int i = 0; i < buttons.length; i++) {
            view(buttons[i]).performClick();
            // Buttons run from 25 to 100 in steps of 25. For example, i = 2 gives 75, so the
            // volume is 0.75, the label reads 75% and the bar moves to 75.
            int percent = 25 * (i + 1);
            assertEquals(percent / 100f, engine.volume, 1e-6);
            assertEquals(percent + "%", text(R.id.tv_volume_value));
            assertEquals(percent, ((SeekBar) view(R.id.seek_volume)).getProgress());
        }
    }

    @Test
    public void effectSwitchesSetTheEngine() {
        open();
        ((Switch) view(R.id.switch_spatial)).setChecked(false);
        ((Switch) view(R.id.switch_upstroke)).setChecked(false);
        ((Switch) view(R.id.switch_burst)).setChecked(false);
        ((Switch) view(R.id.switch_jitter)).setChecked(false);
        // Each unchecked switch must clear its engine flag. Re-checking jitter shows that the
        // listener also sets the flag back.
        assertFalse(engine.isSpatialEnabled);
        assertFalse(engine.playUpstroke);
        assertFalse(engine.isBurstEnabled);
        assertFalse(engine.isJitterEnabled);
        ((Switch) view(R.id.switch_jitter)).setChecked(true);
        assertTrue(engine.isJitterEnabled);
    }

    @Test
    public void callMuteShowsOnBadgeUntilSwitchedOff() {
        open();
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        // The call mode is set behind the screen, so a pause and resume is needed for the call
        // badge to show.
        controller.pause().resume();
        assertEquals("● MUTED // CALL ACTIVE", text(R.id.tv_smart_mute_badge));

        ((Switch) view(R.id.switch_call_mute)).setChecked(false);
        // Unchecking clears the manager's flag, and the badge returns to LIVE at once, with no
        // resume.
        assertFalse(SmartMuteManager.getInstance(activity).autoMuteOnCalls);
        assertEquals(LIVE, text(R.id.tv_smart_mute_badge));
    }

    @Test
    public void serviceWarningLastsUntilServiceRunsOrIsEnabled() {
        open();
        View warning = view(R.id.layout_service_warning);
        // The service is neither running nor enabled in settings, so the warning shows on first
        // open.
        assertEquals(View.VISIBLE, warning.getVisibility());

        ServiceController<NornelinAccessibilityService> service =
                Robolectric.buildService(NornelinAccessibilityService.class).create();
        // A connected service hides the warning after a resume; destroying it brings the warning
        // back on the next resume.
        service.get().onServiceConnected();
        controller.pause().resume();
        assertEquals(View.GONE, warning.getVisibility());
        service.destroy();
        controller.pause().resume();
        assertEquals(View.VISIBLE, warning.getVisibility());

        // The enable button opens the accessibility settings screen. Listing the service's
        // component there as enabled then hides the warning, even though no service is running.
        view(R.id.btn_enable_service).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        ContentResolver resolver = activity.getContentResolver();
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.nornelin.app/com.nornelin.app.NornelinAccessibilityService");
        controller.pause().resume();
        assertEquals(View.GONE, warning.getVisibility());
    }

    @Test
    public void tappingACardLoadsPlaysAndHighlightsIt() throws Exception {
        open();
        // Card 1 is the mx-blue pack.
        cards().getChildAt(1).performClick();

        assertEquals("mx-blue", engine.getCurrentPackId());
        List<Playback> plays = AssetSoundPool.plays(engine);
        // A tap plays exactly one sample, the new pack's space.wav, and moves the thicker outline
        // to the tapped card.
        assertEquals(1, plays.size());
        assertEquals(AssetSoundPool.idOf("mx-blue", "space.wav"), plays.get(0).soundId);
        assertEquals(2, stroke(0));
        assertEquals(4, stroke(1));

        // Every holy-panda asset must be unloaded: the counts match, and each file's id, its asset
        // offset, is among the unloads. This check works only because distinct files have distinct
        // offsets.
        String[] previous = activity.getAssets().list("SoundPacks/holy-panda");
        List<Integer> unloads = AssetSoundPool.unloads(engine);
        assertEquals(previous.length, unloads.size());
        for (String file : previous) {
            assertTrue(file, unloads.contains(AssetSoundPool.idOf("holy-panda", file)));
        }
    }

    @Test
    public void testBoxPlaysKeysAndTypedText() throws Exception {
        open();
        EditText box = view(R.id.et_test_typing);
        // The key events and the committed text each sound once: DEL down plays back.wav, DEL up
        // plays key-up.wav, and the typed a plays a plain press.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        box.onCreateInputConnection(new EditorInfo()).commitText("a", 1);

        List<Playback> plays = AssetSoundPool.plays(engine);
        assertEquals(3, plays.size());
        assertEquals(AssetSoundPool.idOf("holy-panda", "back.wav"), plays.get(0).soundId);
        assertEquals(AssetSoundPool.idOf("holy-panda", "key-up.wav"), plays.get(1).soundId);
        assertTrue(AssetSoundPool.isPlainPress("holy-panda", plays.get(2).soundId));
    }
}
