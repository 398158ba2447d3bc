package sk.ixdalia.marstube;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131165278;
        public static int dialog_bg = 2131165271;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
        public static int exit_title = 2131558457;
        public static int exit_message = 2131558454;
        public static int exit_message_tv = 2131558455;
        public static int exit_yes = 2131558458;
        public static int exit_no = 2131558456;
    }

    public static final class style {
        private style() {}
        public static int Theme_MarsTube = 2131624207;
        public static int Theme_MarsTube_Dialog = 2131624208;
    }

    public static final class color {
        private color() {}
        public static int mt_bg = 2131034177;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131755008;
    }
}
