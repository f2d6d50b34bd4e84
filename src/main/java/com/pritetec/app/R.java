package com.pritetec.app;

public final class R {
    private R() {
    }

    /** Values of {@link R.color} inner class. */
    public static final class color {
        private color() {
        }

        public static int black = 2131034145;
        public static int white = 2131034867;
    }

    /** Values of {@link R.drawable} inner class. */
    public static final class drawable {
        private drawable() {
        }

        public static int avatar_bg = 2131165304;
        public static int btn_accept = 2131165307;
        public static int btn_decline = 2131165312;
        public static int ic_call = 2131165344;
        public static int ic_launcher_background = 2131165354;
        public static int ic_launcher_foreground = 2131165355;
        public static int ic_message = 2131165359;
        public static int splash_bg = 2131165440;
        public static int splash_logo = 2131165441;
    }

    /** Values of {@link R.id} inner class. */
    public static final class id {
        private id() {
        }

        public static int avatar = 2131230809;
        public static int btnAccept = 2131230821;
        public static int btnDecline = 2131230822;
        public static int callType = 2131230826;
        public static int callerName = 2131230827;
        public static int main = 2131230969;
    }

    /** Values of {@link R.layout} inner class. */
    public static final class layout {
        private layout() {
        }

        public static int activity_incoming_call = 2131427356;
        public static int activity_main = 2131427357;
    }

    /** Values of {@link R.mipmap} inner class. */
    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    /** Values of {@link R.raw} inner class. */
    public static final class raw {
        private raw() {
        }

        public static int pritetec_ring = 2131689473;
    }

    /** Values of {@link R.string} inner class. */
    public static final class string {
        private string() {
        }

        public static int accept = 2131755035;
        public static int app_name = 2131755039;
        public static int call_missed = 2131755047;
        public static int call_missed_body = 2131755048;
        public static int call_pritetec = 2131755056;
        public static int decline = 2131755079;
        public static int gcm_defaultSenderId = 2131755086;
        public static int google_api_key = 2131755087;
        public static int google_app_id = 2131755088;
        public static int google_crash_reporting_api_key = 2131755089;
        public static int google_storage_bucket = 2131755090;
        public static int google_unavailable = 2131755091;
        public static int incoming_default = 2131755094;
        public static int project_id = 2131755201;
        public static int update_unavailable = 2131755209;
    }

    /** Values of {@link R.style} inner class. */
    public static final class style {
        private style() {
        }

        public static int Theme_PriteTec = 2131821170;
        public static int Theme_PriteTec_Call = 2131821171;
    }

    /** Values of {@link R.xml} inner class. */
    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
    }
}
