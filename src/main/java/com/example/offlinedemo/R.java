package com.example.offlinedemo;

/**
 * 资源 ID 引用类。
 */
public final class R {

    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class id {
        public static int webView           = 0x7f0800bc;
        public static int statusText        = 0x7f080098;
        public static int statusScrollView  = 0x7f080097;
        public static int btnCheckUpdate    = 0x7f080041;
        public static int btnReload         = 0x7f080042;
        public static int btnRollback       = 0x7f080043;
        public static int editBaseUrl       = 0x7f080052;
        public static int radioEnvGroup     = 0x7f080078;
        public static int radioEnvDev       = 0x7f080077;
        public static int radioEnvTest      = 0x7f08007a;
        public static int radioEnvProd      = 0x7f080079;

        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c001c;

        private string() {}
    }

    public static final class style {
        public static int Theme_OfflineDemo = 0x7f0d010a;

        private style() {}
    }
}
