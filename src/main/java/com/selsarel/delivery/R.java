package com.selsarel.delivery;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_fg = 2130968603;
        public static int ic_stat = 2130968604;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131361793;
        public static int gcm_defaultSenderId = 2131361825;
        public static int google_api_key = 2131361826;
        public static int google_app_id = 2131361827;
        public static int google_crash_reporting_api_key = 2131361828;
        public static int google_storage_bucket = 2131361829;
        public static int process_text_label = 2131361891;
        public static int project_id = 2131361892;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Delivery = 2131427338;

        private style() {
        }
    }

    public static final class color {
        public static int ic_bg = 2130837519;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }
}
