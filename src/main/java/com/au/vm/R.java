package com.au.vm;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int fade_in = 2130772002;
        public static final int fade_out = 2130772003;

        private anim() {
        }
    }

    public static final class string {
        public static final int app_name = 2131820573;
        private string() {
        }

    }
}
