package com.lorroza.android.squarespaceapi;

/**
 * An HTTP failure carrying the response status code.
 */
public class HttpStatusException extends RuntimeException {

    public final int code;

    public HttpStatusException(int code) {
        super("HTTP status " + code);
        this.code = code;
    }
}
