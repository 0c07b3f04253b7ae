package click.coast.keypad;

/**
 * Resource ID constants.
 * <p>
 * Code references the app's resources through these constants instead of
 * hard-coding IDs.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ground = 2130837508;
        public static int ic_launcher_background = 2130837509;
        public static int ink = 2130837510;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2130968582;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131296257;
        public static int ime_name = 2131296265;
        public static int settings_name = 2131296266;
        public static int subtype_en = 2131296268;
    }

    public static final class style {
        private style() {}

        public static int Theme_Keypad = 2131361797;
    }

    public static final class xml {
        private xml() {}

        public static int method = 2131492864;
    }
}
