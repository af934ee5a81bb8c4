package com.jiangdg.uvccamera;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int dialog_camera = 2131427376;
        public static int listitem_device = 2131427392;
    }

    public static final class id {
        private id() {}
        public static int name_text = 2131231128;
        public static int spinner1 = 2131231271;
        public static int textView1 = 2131231326;
        public static int LinearLayout1 = 2131230729;
    }

    public static final class dimen {
        private dimen() {}
        public static int button_size = 2131099730;
        public static int horizontal_margin = 2131099807;
        public static int list_font_size = 2131099811;
        public static int list_height_min = 2131099812;
        public static int vertical_margin = 2131100493;
    }

    public static final class string {
        private string() {}
        public static int camera = 2131755075;
        public static int no_device = 2131755247;
        public static int refresh = 2131755273;
        public static int select = 2131755285;
    }
}
