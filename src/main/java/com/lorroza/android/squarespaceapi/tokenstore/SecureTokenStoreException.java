/*
 * Unchecked exception that only wraps another throwable as its cause.
 */
package com.lorroza.android.squarespaceapi.tokenstore;

public class SecureTokenStoreException extends RuntimeException {

    public SecureTokenStoreException(Throwable cause) {
        super(cause);
    }
}
