package com.nornelin.app;

public final class R {
    public static final class color {
        public static final int amber_accent = 0x7f010000;
        public static final int amber_glow = 0x7f010001;
        public static final int bg_chassis = 0x7f010002;
        public static final int card_bg = 0x7f010003;
        public static final int card_border = 0x7f010004;
        public static final int mint_status = 0x7f010005;
        public static final int panel_bg = 0x7f010006;
        public static final int text_muted = 0x7f010007;
        public static final int text_primary = 0x7f010008;
        public static final int text_secondary = 0x7f010009;
    }

    public static final class drawable {
        public static final int bg_light_card = 0x7f020000;
        public static final int bg_secondary_btn = 0x7f020001;
        public static final int ic_nornelin_logo = 0x7f020002;
        public static final int ic_launcher = 0x7f020003;
    }

    public static final class id {
        public static final int btn_enable_service = 0x7f030000;
        public static final int btn_page_next = 0x7f030001;
        public static final int btn_page_prev = 0x7f030002;
        public static final int btn_vol_100 = 0x7f030003;
        public static final int btn_vol_25 = 0x7f030004;
        public static final int btn_vol_50 = 0x7f030005;
        public static final int btn_vol_75 = 0x7f030006;
        public static final int container_switch_cards = 0x7f030007;
        public static final int et_test_typing = 0x7f030008;
        public static final int layout_service_warning = 0x7f030009;
        public static final int seek_volume = 0x7f03000a;
        public static final int switch_burst = 0x7f03000b;
        public static final int switch_call_mute = 0x7f03000c;
        public static final int switch_jitter = 0x7f03000d;
        public static final int switch_spatial = 0x7f03000e;
        public static final int switch_upstroke = 0x7f03000f;
        public static final int tv_page_indicator = 0x7f030010;
        public static final int tv_smart_mute_badge = 0x7f030011;
        public static final int tv_volume_value = 0x7f030012;
    }

    public static final class layout {
        public static final int activity_main = 0x7f040000;
    }

    public static final class string {
        public static final int accessibility_service_description = 0x7f050000;
        public static final int accessibility_service_label = 0x7f050001;
        public static final int app_name = 0x7f050002;
    }

    public static final class style {
        public static final int AppTheme = 0x7f060000;
    }

    public static final class xml {
        public static final int accessibility_service_config = 0x7f070000;
    }
}
