package app.telrifen;

public final class R {
    private R() {}

    public static final class bool {
        private bool() {}
        public static int rr_webdebug = 0x7f020000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0b0000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
    }
}
