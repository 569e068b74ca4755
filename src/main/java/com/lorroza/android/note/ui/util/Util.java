/*
 * Holds MIME type constants for plain text and JPEG images.
 */
package com.lorroza.android.note.ui.util;

public class Util {

    public static final String TEXT_PLAIN = "text/plain";
    public static final String IMAGE_JPEG = "image/jpeg";

}
