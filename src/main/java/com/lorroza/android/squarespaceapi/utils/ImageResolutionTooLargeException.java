package com.lorroza.android.squarespaceapi.utils;

/**
 * The image has more pixels than the upload allows.
 */
public class ImageResolutionTooLargeException extends Exception {
}
