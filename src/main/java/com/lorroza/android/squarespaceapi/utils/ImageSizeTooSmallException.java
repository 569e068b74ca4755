package com.lorroza.android.squarespaceapi.utils;

/**
 * The image file is empty or cannot be read.
 */
public class ImageSizeTooSmallException extends Exception {
}
