package com.lorroza.android.apienvironments;

public final class R {

    public static final class string {
        public static final int app_name = 2131558443;
    }

    public static final class raw {
        public static final int post_body_template = 2131492864;
        public static final int raw = 2131492868;
    }
}
