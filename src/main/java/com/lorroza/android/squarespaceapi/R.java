package com.lorroza.android.squarespaceapi;

public final class R {
    public static final class string {
        public static final int app_name = 2131558443;
    }

    public static final class raw {
        public static final int raw = 2131492868;
        public static final int post_body_template = 2131492864;
        public static final int post_empty_image_template = 2131492865;
        public static final int post_image_template = 2131492866;
        public static final int post_template = 2131492867;
    }
}
