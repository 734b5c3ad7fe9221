package id.garrevan.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int brand = 2131034114, window_bg = 2131034121;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165190, ic_logo = 2131165191, ic_stat_logo = 2131165192;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131492865;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_GarreVan = 2131558409;

        private style() {
        }
    }
}
