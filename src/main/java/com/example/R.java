package com.example;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f020002;
        public static int purple_200 = 0x7f020007;
        public static int purple_500 = 0x7f020008;
        public static int purple_700 = 0x7f020009;
        public static int teal_200 = 0x7f02000a;
        public static int teal_700 = 0x7f02000b;
        public static int white = 0x7f02000e;

        private color() {}
    }

    public static final class drawable {
        public static int cbt_logo = 0x7f040001;
        public static int ic_launcher_background = 0x7f040008;
        public static int ic_launcher_foreground = 0x7f040009;
        public static int ic_security_shield_hero = 0x7f04000a;

        private drawable() {}
    }

    public static final class font {
        public static int jetbrains_mono = 0x7f050000;
        public static int plus_jakarta_sans = 0x7f050001;
        public static int space_grotesk = 0x7f050002;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_foreground_asset = 0x7f090001;
        public static int ic_launcher_round = 0x7f090002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int default_cbt_url = 0x7f0a000b;
        public static int exit_exam_title = 0x7f0a000f;
        public static int hero_subtitle = 0x7f0a0010;
        public static int hero_title = 0x7f0a0011;
        public static int proctor_pin_label = 0x7f0a004f;
        public static int sec_anti_floating = 0x7f0a0052;
        public static int sec_anti_screenshot = 0x7f0a0053;
        public static int sec_anti_switch = 0x7f0a0054;
        public static int sec_screen_lock = 0x7f0a0055;
        public static int security_check_title = 0x7f0a0056;
        public static int start_exam_button = 0x7f0a0058;
        public static int violation_locked_title = 0x7f0a0062;

        private string() {}
    }

    public static final class style {
        public static int Theme_MyApplication = 0x7f0b000a;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;

        private xml() {}
    }
}
