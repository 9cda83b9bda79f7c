package com.synefen.casitahome;

public final class R {
    private R() {}
    public static final class drawable {
        public static int banner = 0x7f010000;
        public static int icon = 0x7f010001;
        private drawable() {}
    }
    public static final class id {
        public static int content_scroll = 0x7f020000;
        private id() {}
    }
    public static final class string {
        public static int home_watch_desc = 0x7f030000;
        private string() {}
    }
    public static final class xml {
        public static int home_watch = 0x7f040000;
        private xml() {}
    }
}
