package com.garrevel.cnative;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2130771968;
        public static int xm_bg = 2130771969;
        public static int xm_bg_top = 2130771970;
        public static int xm_cyan = 2130771971;
        public static int xm_danger = 2130771972;
        public static int xm_label = 2130771973;
        public static int xm_launcher_icon_background = 2130771974;
        public static int xm_line = 2130771975;
        public static int xm_muted = 2130771976;
        public static int xm_ok = 2130771977;
        public static int xm_text = 2130771978;
        public static int xm_warn = 2130771979;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2130837504;
        public static int ic_launcher_monochrome = 2130837505;
        public static int splash_fallback = 2130837506;
        public static int garrevel_iot_logo = 2130837507;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2130903040;
        public static int ic_launcher_foreground = 2130903041;
        public static int ic_launcher_round = 2130903042;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2130968576;
        public static int privacy_text = 2130968577;
        public static int privacy_title = 2130968578;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131034112;
        public static int AppTheme_Splash = 2131034113;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131099648;

        private xml() {
        }
    }
}
