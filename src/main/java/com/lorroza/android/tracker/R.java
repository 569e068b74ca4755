package com.lorroza.android.tracker;

public final class R {
    public static final class raw {
        public static final int post_body_template = 0x7f0c0000;
        public static final int post_empty_image_template = 0x7f0c0001;
        public static final int post_image_template = 0x7f0c0002;
        public static final int post_template = 0x7f0c0003;
        public static final int raw = 0x7f0c0004;
    }

    public static final class string {
        public static final int app_name = 0x7f0d002b;
    }
}
