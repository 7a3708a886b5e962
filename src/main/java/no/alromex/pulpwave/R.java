package no.alromex.pulpwave;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_notification = 2130968603;
        public static int ic_pulpwave = 2130968604;
    }

    public static final class string {
        private string() {}

        public static int gcm_defaultSenderId = 2131296309;
        public static int google_api_key = 2131296310;
        public static int google_app_id = 2131296311;
        public static int google_crash_reporting_api_key = 2131296312;
        public static int google_storage_bucket = 2131296313;
        public static int project_id = 2131296320;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131361792;
    }
}
