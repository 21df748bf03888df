package app.garrania.android;

public final class R {
    private R() {}

    public static final class color {
        public static int flow_background = 0x7f06003d;
        public static int flow_focus = 0x7f06003e;
        public static int flow_lime = 0x7f06003f;
        public static int flow_line = 0x7f060040;
        public static int flow_muted = 0x7f060041;
        public static int flow_nav = 0x7f060042;
        public static int flow_paper = 0x7f060043;
        public static int flow_primary_text = 0x7f060044;
        public static int flow_selected = 0x7f060045;
        public static int flow_text = 0x7f060046;

        private color() {}
    }

    public static final class drawable {
        public static int app_icon = 0x7f080056;
        public static int flow_attach = 0x7f080074;
        public static int flow_back = 0x7f080075;
        public static int flow_close = 0x7f080076;
        public static int flow_compose = 0x7f080077;
        public static int flow_contacts = 0x7f080078;
        public static int flow_event_date = 0x7f080079;
        public static int flow_expand = 0x7f08007a;
        public static int flow_format = 0x7f08007b;
        public static int flow_insert = 0x7f08007c;
        public static int flow_more = 0x7f08007d;
        public static int flow_next = 0x7f08007e;
        public static int flow_previous = 0x7f08007f;
        public static int flow_refresh = 0x7f080080;
        public static int flow_search = 0x7f080081;
        public static int flow_settings = 0x7f080082;
        public static int ic_mail_notification = 0x7f08008b;

        private drawable() {}
    }

    public static final class id {
        public static int mailbox_colour_identity = 0x7f090071;
        public static int swipe_left_action = 0x7f0900a0;
        public static int swipe_right_action = 0x7f0900a1;
        public static int widget_brand = 0x7f0900c5;
        public static int widget_calendar = 0x7f0900c6;
        public static int widget_compose = 0x7f0900c7;
        public static int widget_inbox = 0x7f0900c8;
        public static int widget_privacy = 0x7f0900c9;
        public static int widget_root = 0x7f0900ca;

        private id() {}
    }

    public static final class layout {
        public static int mail_widget = 0x7f0c0020;

        private layout() {}
    }

    public static final class string {
        public static int include_passwords = 0x7f0e0043;
        public static int mail_widget_description = 0x7f0e004d;
        public static int mail_widget_name = 0x7f0e004e;

        private string() {}
    }

    public static final class style {
        public static int Theme_GarraNia = 0x7f0f010a;

        private style() {}
    }

    public static final class xml {
        public static int attachment_paths = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int mail_widget_info = 0x7f110002;
        public static int network_security_config = 0x7f110003;
        public static int update_paths = 0x7f110004;

        private xml() {}
    }
}
