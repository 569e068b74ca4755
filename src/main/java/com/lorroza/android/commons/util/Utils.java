package com.lorroza.android.commons.util;

import java.util.Collection;

/**
 * Null-tolerant checks for strings and collections, in which null counts as blank or empty.
 */
public class Utils {

    private Utils() {
        //Not intended for instantiation.
    }

    public static boolean isBlank(String s) {
        // Whitespace-only text counts as blank; for example "  " trims to length 0.
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }
}
