package app.garrania.android;

public final class R {
    private R() {}

    public static final class color {
        public static int flow_background = 0x7f020004;
        public static int flow_focus = 0x7f020005;
        public static int flow_lime = 0x7f020006;
        public static int flow_line = 0x7f020007;
        public static int flow_muted = 0x7f020008;
        public static int flow_nav = 0x7f020009;
        public static int flow_paper = 0x7f02000a;
        public static int flow_primary_text = 0x7f02000b;
        public static int flow_selected = 0x7f02000c;
        public static int flow_text = 0x7f02000d;

        private color() {}
    }

    public static final class drawable {
        public static int app_icon = 0x7f040000;
        public static int ic_mail_notification = 0x7f040007;

        private drawable() {}
    }

    public static final class string {
        public static int include_passwords = 0x7f09000a;

        private string() {}
    }

    public static final class style {
        public static int Theme_GarraNia = 0x7f0a0005;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;

        private xml() {}
    }
}
