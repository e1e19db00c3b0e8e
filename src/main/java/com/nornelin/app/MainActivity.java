/*
 * Settings screen for the sound engine. It shows pack cards six per page, a volume slider with
 * preset buttons, toggles for the engine's effect flags and call muting, a warning while the
 * accessibility service is off, and a test box that sounds typed keys. Widgets write straight into
 * the public fields of the shared AudioEngine and SmartMuteManager instances. onCreate binds the
 * views and syncs them from those instances before attaching any listeners, then draws the first
 * page. onResume rechecks the service status and the mute badge each time the screen returns.
 */
package com.nornelin.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

public class MainActivity extends Activity {
    private AudioEngine audioEngine;
    private SmartMuteManager smartMuteManager;

    private TextView tvSmartMuteBadge;
    private LinearLayout layoutServiceWarning;
    private Button btnEnableService;
    private LinearLayout containerSwitchCards;
    private Button btnPagePrev;
    private Button btnPageNext;
    private TextView tvPageIndicator;

    private SeekBar seekVolume;
    private TextView tvVolumeValue;

    private Switch switchSpatial;
    private Switch switchUpstroke;
    private Switch switchBurst;
    private Switch switchJitter;
    private Switch switchCallMute;

    private EditText etTestTyping;
    // True while a hardware key is down in the test box; its key listener has already sounded it.
    private boolean hardwareKeyDown;

    /**
     * Zero-based index of the card page on show, kept between 0 and pageCount - 1 by the paging
     * buttons.
     */
    private int currentPage = 0;
    private static final int PAGE_SIZE = 6;
    private List<SoundPackManager.SwitchItem> switches;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        audioEngine = AudioEngine.getInstance(this);
        smartMuteManager = SmartMuteManager.getInstance(this);
        switches = SoundPackManager.getAllSwitches();

        // Views are synced in initViews before setupListeners attaches listeners, so the initial
        // setChecked and setProgress calls trigger no listener.
        initViews();
        setupListeners();
        renderSwitchCards();
        updateMuteBadge();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume, so the warning clears once the user comes back from the
        // accessibility settings screen with the service on.
        checkAccessibilityServiceStatus();
        updateMuteBadge();
    }

    private void initViews() {
        tvSmartMuteBadge = findViewById(R.id.tv_smart_mute_badge);
        layoutServiceWarning = findViewById(R.id.layout_service_warning);
        btnEnableService = findViewById(R.id.btn_enable_service);
        containerSwitchCards = findViewById(R.id.container_switch_cards);
        btnPagePrev = findViewById(R.id.btn_page_prev);
        btnPageNext = findViewById(R.id.btn_page_next);
        tvPageIndicator = findViewById(R.id.tv_page_indicator);

        seekVolume = findViewById(R.id.seek_volume);
        tvVolumeValue = findViewById(R.id.tv_volume_value);

        switchSpatial = findViewById(R.id.switch_spatial);
        switchUpstroke = findViewById(R.id.switch_upstroke);
        switchBurst = findViewById(R.id.switch_burst);
        switchJitter = findViewById(R.id.switch_jitter);
        switchCallMute = findViewById(R.id.switch_call_mute);

        etTestTyping = findViewById(R.id.et_test_typing);

        // Sync state
        seekVolume.setProgress((int) (audioEngine.volume * 100));
        tvVolumeValue.setText((int) (audioEngine.volume * 100) + "%");

        switchSpatial.setChecked(audioEngine.isSpatialEnabled);
        switchUpstroke.setChecked(audioEngine.playUpstroke);
        switchBurst.setChecked(audioEngine.isBurstEnabled);
        switchJitter.setChecked(audioEngine.isJitterEnabled);
        switchCallMute.setChecked(smartMuteManager.autoMuteOnCalls);
    }

    private void setupListeners() {
        // Hardware service button
        btnEnableService.setOnClickListener(v -> {
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        });

        // Pagination controller
        btnPagePrev.setOnClickListener(v -> {
            if (currentPage > 0) {
                currentPage--;
                renderSwitchCards();
            }
        });

        btnPageNext.setOnClickListener(v -> {
            // Uses the same page count as renderSwitchCards. Six packs give ceil(6/6) = 1 page,
            // seven would give 2, and an empty list still counts as one page.
            double maxPages = Math.ceil((double) switches.size() / PAGE_SIZE);
            int pageCount = Math.max(1, (int) maxPages);
            if (currentPage < pageCount - 1) {
                currentPage++;
                renderSwitchCards();
            }
        });

        // Volume master slider
        seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress maps linearly to engine volume, so 75 becomes 0.75. This runs for drags
                // and also for programmatic setProgress calls.
                audioEngine.volume = progress / 100f;
                tvVolumeValue.setText(progress + "%");
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        findViewById(R.id.btn_vol_25).setOnClickListener(v -> setVolume(25));
        findViewById(R.id.btn_vol_50).setOnClickListener(v -> setVolume(50));
        findViewById(R.id.btn_vol_75).setOnClickListener(v -> setVolume(75));
        findViewById(R.id.btn_vol_100).setOnClickListener(v -> setVolume(100));

        // Physics toggles
        switchSpatial.setOnCheckedChangeListener((buttonView, isChecked) -> {
            audioEngine.isSpatialEnabled = isChecked;
        });

        switchUpstroke.setOnCheckedChangeListener((buttonView, isChecked) -> {
            audioEngine.playUpstroke = isChecked;
        });

        switchBurst.setOnCheckedChangeListener((buttonView, isChecked) -> {
            audioEngine.isBurstEnabled = isChecked;
        });

        switchJitter.setOnCheckedChangeListener((buttonView, isChecked) -> {
            audioEngine.isJitterEnabled = isChecked;
        });

        switchCallMute.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Toggling call muting changes what isSmartMuted returns, so the badge is redrawn at
            // once.
            smartMuteManager.autoMuteOnCalls = isChecked;
            updateMuteBadge();
        });

        // Test Typing box input listeners
        etTestTyping.setOnKeyListener((v, keyCode, event) -> {
            // Set on every key event reaching the box: true after ACTION_DOWN, false after any
            // other action.
            hardwareKeyDown = event.getAction() == KeyEvent.ACTION_DOWN;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                audioEngine.playKey(keyCode, true);
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                audioEngine.playKey(keyCode, false);
            }
            // Returning false leaves the event unconsumed, so the EditText still inserts the
            // character.
            return false;
        });

        etTestTyping.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // If using virtual IME keyboard inside test box, trigger physics sound
                if (count > 0 && !hardwareKeyDown) {
                    audioEngine.playKey(KeyEvent.KEYCODE_A, true);
                }
            }
            @Override public void afterTextChanged(Editable s) { }
        });
    }

    /**
     * Keeps the slider, engine and label in step for the preset buttons. setProgress also fires
     * the slider listener, which sets the same values again.
     */
    private void setVolume(int val) {
        seekVolume.setProgress(val);
        audioEngine.volume = val / 100f;
        tvVolumeValue.setText(val + "%");
    }

    /**
     * Rebuilds the visible page from scratch: it clears the container, updates the paging buttons
     * and the "PAGE n OF m" label, and adds one card per pack for indices start to end - 1. For
     * example, page index 1 covers indices 6..11, clipped to the list size.
     */
    private void renderSwitchCards() {
        containerSwitchCards.removeAllViews();

        double maxPages = Math.ceil((double) switches.size() / PAGE_SIZE);
        int pageCount = Math.max(1, (int) maxPages);

        btnPagePrev.setEnabled(currentPage > 0);
        btnPageNext.setEnabled(currentPage < pageCount - 1);
        tvPageIndicator.setText("PAGE " + (currentPage + 1) + " OF " + pageCount);

        int start = currentPage * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, switches.size());

        for (int i = start; i < end; i++) {
            SoundPackManager.SwitchItem item = switches.get(i);
            // The selected card is the one whose id equals the engine's current pack id, so the
            // re-render after a click moves the amber border.
            boolean isSelected = item.id.equals(audioEngine.getCurrentPackId());

            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            // Padding, margins, stroke widths and corner radius are given in raw pixels.
            card.setPadding(32, 24, 32, 24);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(0, 0, 0, 16);
            card.setLayoutParams(params);

            // Style dynamic border
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.WHITE);
            bg.setCornerRadius(16);
            if (isSelected) {
                bg.setStroke(4, Color.parseColor("#D97706")); // Amber
            } else {
                bg.setStroke(2, Color.parseColor("#E2E8F0"));
            }
            card.setBackground(bg);

            // Title container with tag
            LinearLayout headerRow = new LinearLayout(this);
            headerRow.setOrientation(LinearLayout.HORIZONTAL);

            TextView tvName = new TextView(this);
            tvName.setText(item.name);
            tvName.setTextSize(15f);
            tvName.setTextColor(Color.parseColor("#0F172A"));
            tvName.setTypeface(null, Typeface.BOLD);
            // A zero width with weight 1 lets the name take all the room the category tag leaves.
            headerRow.addView(tvName, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

            TextView tvCategory = new TextView(this);
            tvCategory.setText(item.category.toUpperCase() + " // " + item.force);
            tvCategory.setTextSize(11f);
            tvCategory.setTextColor(Color.parseColor("#D97706"));
            tvCategory.setTypeface(null, Typeface.BOLD);
            headerRow.addView(tvCategory);
            card.addView(headerRow);

            // Description text
            TextView tvDesc = new TextView(this);
            tvDesc.setText(item.description);
            tvDesc.setTextSize(12f);
            tvDesc.setTextColor(Color.parseColor("#64748B"));
            tvDesc.setPadding(0, 8, 0, 0);
            card.addView(tvDesc);

            // Trigger minor acoustic test tap when selected
            card.setOnClickListener(v -> {
                // loadPack runs on the UI thread and unloads the previous pack before the test
                // press plays. The test press goes through playKey, so it stays silent while
                // call-muted or when the new pack has no press samples.
                audioEngine.loadPack(item.id);
                // Play dummy test click sound
                audioEngine.playKey(KeyEvent.KEYCODE_SPACE, true);
                // Redraws the page so the new selection gets the amber border and the old one
                // loses it.
                renderSwitchCards();
            });

            containerSwitchCards.addView(card);
        }
    }

    private void checkAccessibilityServiceStatus() {
        // Either signal is enough to hide the warning: the service's static running flag or the
        // secure settings listing the service.
        boolean isActive = NornelinAccessibilityService.isRunning() || isAccessibilityEnabled(this);
        if (isActive) {
            layoutServiceWarning.setVisibility(View.GONE);
        } else {
            layoutServiceWarning.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads ACCESSIBILITY_ENABLED and searches the ENABLED_ACCESSIBILITY_SERVICES string only when
     * that value is 1. A missing setting or a null service list counts as disabled.
     */
    private boolean isAccessibilityEnabled(Context context) {
        int enabled;
        try {
            enabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
        if (enabled == 1) {
            String services = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (services != null) {
                // Matches either the full "package/ClassName" component form or the bare class
                // name anywhere in the string.
                return services.contains(context.getPackageName() + "/" + NornelinAccessibilityService.class.getName()) ||
                       services.contains(NornelinAccessibilityService.class.getName());
            }
        }
        return false;
    }

    /**
     * The badge reflects isSmartMuted at the moment of the call. It is refreshed only in onCreate,
     * onResume and the call-mute toggle, not when a call starts while the screen stays visible.
     */
    private void updateMuteBadge() {
        if (smartMuteManager.isSmartMuted()) {
            tvSmartMuteBadge.setText("● MUTED // CALL ACTIVE");
            tvSmartMuteBadge.setTextColor(Color.parseColor("#F59E0B"));
        } else {
            tvSmartMuteBadge.setText("● LIVE // ACOUSTICS ACTIVE");
            tvSmartMuteBadge.setTextColor(Color.parseColor("#10B981"));
        }
    }
}
