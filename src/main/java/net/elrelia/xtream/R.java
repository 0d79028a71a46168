package net.elrelia.xtream;

public final class R {
    private R() {}

    public static final class anim {
        public static int nav_page_in = 0x7f010000;
        public static int nav_page_out = 0x7f010001;
        public static int nav_panel_in = 0x7f010002;
        public static int nav_panel_out = 0x7f010003;

        private anim() {}
    }

    public static final class drawable {
        public static int app_icon = 0x7f060000;
        public static int app_icon_foreground = 0x7f060001;
        public static int category_grid = 0x7f060002;
        public static int dice_icon = 0x7f060003;
        public static int hero_dice_icon = 0x7f060055;
        public static int launcher_background = 0x7f060056;
        public static int loomi_logo = 0x7f060057;
        public static int playlist_icon = 0x7f060064;
        public static int playlist_portal_qr = 0x7f060065;
        public static int search_icon = 0x7f060066;
        public static int settings_activate = 0x7f060067;
        public static int settings_connection = 0x7f060068;
        public static int settings_edit = 0x7f060069;
        public static int settings_eye = 0x7f06006a;
        public static int settings_eye_off = 0x7f06006b;
        public static int settings_more = 0x7f06006c;
        public static int settings_refresh = 0x7f06006d;
        public static int startup_empty = 0x7f06006e;
        public static int tv_banner = 0x7f06006f;
        public static int tv_banner_foreground = 0x7f060070;

        private drawable() {}
    }

    public static final class style {
        public static int LoomiStartup = 0x7f0d0020;
        public static int NavigationWindowMotion = 0x7f0d0021;

        private style() {}
    }

    public static final class xml {
        public static int diagnostic_paths = 0x7f0f0000;

        private xml() {}
    }
}
