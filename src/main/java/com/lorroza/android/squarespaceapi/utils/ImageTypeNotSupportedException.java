package com.lorroza.android.squarespaceapi.utils;

/**
 * The image is not of a type the upload accepts.
 */
public class ImageTypeNotSupportedException extends Exception {
}
