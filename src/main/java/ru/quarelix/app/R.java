package ru.quarelix.app;

public final class R {

    private R() {
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_launcher_background = 2131034118;

        public static int ic_launcher_foreground = 2131034119;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131296256;

        public static int ic_launcher_round = 2131296257;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_ServerMonitor = 2131427338;
    }

    public static final class xml {

        private xml() {
        }

        public static int backup_rules = 2131558400;

        public static int data_extraction_rules = 2131558401;
    }
}
