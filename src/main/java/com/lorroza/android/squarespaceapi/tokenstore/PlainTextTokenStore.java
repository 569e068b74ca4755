/*
 * Token store that keeps tokens unencrypted, with no initial vector.
 */
package com.lorroza.android.squarespaceapi.tokenstore;

import android.content.Context;

public class PlainTextTokenStore extends SecureTokenStore {

    public PlainTextTokenStore(Context context) {
        super(context);
    }

    /**
     * Stores the token bytes as they are, without encryption.
     */
    @Override
    protected EncryptedObject encryptPlainText(String token) throws Exception {
        return new EncryptedObject(token.getBytes(), null);
    }

    /**
     * Reverses encryptPlainText; both use the platform default charset, so tokens read back the
     * same only when that charset stays unchanged.
     */
    @Override
    protected String decryptCipherText(EncryptedObject encryptedObj) throws Exception {
        return new String(encryptedObj.getCipherBytes());
    }

}
