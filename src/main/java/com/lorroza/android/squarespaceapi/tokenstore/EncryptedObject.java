package com.lorroza.android.squarespaceapi.tokenstore;

import java.io.Serializable;

/**
 * Cipher bytes and the initial vector they need (null when the cipher uses none). Stored by Java
 * serialization.
 */
public class EncryptedObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] cipherBytes;
    private final byte[] initialVector;

    public EncryptedObject(byte[] cipherBytes, byte[] initialVector) {
        this.cipherBytes = cipherBytes;
        this.initialVector = initialVector;
    }

    public byte[] getCipherBytes() {
        return cipherBytes;
    }

    public byte[] getInitialVector() {
        return initialVector;
    }
}
