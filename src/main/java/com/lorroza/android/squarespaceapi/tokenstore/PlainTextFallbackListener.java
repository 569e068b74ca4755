package com.lorroza.android.squarespaceapi.tokenstore;

/**
 * Told when the encrypted token store fails on this device and tokens are kept in plain text.
 */
public interface PlainTextFallbackListener {

    void onPlainTextFallback(SecureTokenStoreException exception);
}
