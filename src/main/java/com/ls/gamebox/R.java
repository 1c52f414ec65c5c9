package com.ls.gamebox;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int cancel = 2131427338;
        public static final int no_record_permission = 2131427427;
        public static final int setting = 2131427725;
    }
}
