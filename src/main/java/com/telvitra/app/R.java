package com.telvitra.app;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int webview = 2131231211;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {}
        public static int Theme_Telvitra = 2131755564;
        public static int Theme_Telvitra_NoActionBar = 2131755565;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    public static final class color {
        private color() {}
        public static int telvitra_primary = 2131034202;
        public static int purple_200 = 2131034842;
        public static int purple_500 = 2131034843;
        public static int purple_700 = 2131034844;
        public static int teal_200 = 2131034857;
        public static int teal_700 = 2131034858;
        public static int white = 2131034861;
        public static int black = 2131034145;
    }
}
