package com.lorroza.android.squarespaceapi.utils;

/**
 * The image file is larger than the upload allows.
 */
public class ImageSizeTooLargeException extends Exception {
}
