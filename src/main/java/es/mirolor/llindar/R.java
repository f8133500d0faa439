package es.mirolor.llindar;

public final class R {
    public static final class drawable {
        public static final int ic_llindar = 2130771968;
    }

    public static final class string {
        public static final int app_name = 2130837504;
    }

    public static final class style {
        public static final int AppTheme = 2130903040;
    }

    public static final class xml {
        public static final int network_security_config = 2130968576;
    }
}
