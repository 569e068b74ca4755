/*
 * Encrypts and decrypts auth tokens with AES in GCM mode, using a key kept in the Android keystore
 * under the shared key alias. The constructor loads the keystore and creates the key if it is
 * absent. Each encrypt or decrypt call then looks the key up again, and the random initial vector
 * from encryption travels with the cipher bytes for decryption to use.
 */
package com.lorroza.android.squarespaceapi.tokenstore;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Secure token storing and lookup with an AES key held in the Android keystore on Android 6 and later.
 * This Class will auto generate a key in the android keystore and use that key to store auth tokens.
 */
public class SecureTokenM extends SecureTokenStore {
    private final KeyStore keyStore;

    /**
     * Block mode and padding must match what the key is generated with below, or cipher init
     * fails.
     */
    private static final String AES_TRANSFORMATION = "AES/GCM/NoPadding";

    @TargetApi(Build.VERSION_CODES.M)
    public SecureTokenM(Context context) throws Exception {
        super(context);

        keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // The Android keystore must be loaded, with a null parameter, before any alias lookup.
        keyStore.load(null);

        //generate keystore key if it does not exist
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            final KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    ANDROID_KEY_STORE);

            // Requiring randomized encryption means the keystore does not accept an initial vector
            // from the caller when encrypting, so the cipher makes one.
            final KeyGenParameterSpec keyGenParameterSpec =
                    new KeyGenParameterSpec.Builder(KEY_ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT
                                    | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setRandomizedEncryptionRequired(true)
                            .build();

            keyGenerator.init(keyGenParameterSpec);

            // The key is kept in the keystore under the alias rather than returned for use here.
            keyGenerator.generateKey();
        }
    }

    @Override
    protected EncryptedObject encryptPlainText(String token) throws Exception {
        // The cast assumes the alias holds a secret key like the one the constructor creates.
        final KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
        final SecretKey key = entry.getSecretKey();
        final Cipher c = Cipher.getInstance(AES_TRANSFORMATION);
        c.init(Cipher.ENCRYPT_MODE, key);
        // Read after init because the cipher chose it, and decryption cannot work without it.
        final byte[] initialVector = c.getIV();
        // In GCM the output is the ciphertext with a 16-byte authentication tag appended, so a
        // 5-byte token gives 21 bytes.
        final byte[] encodedBytes = c.doFinal(token.getBytes("UTF-8"));
        return new EncryptedObject(encodedBytes, initialVector);
    }

    @Override
    protected String decryptCipherText(EncryptedObject encryptedObject) throws Exception {
        final KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
        final SecretKey key = entry.getSecretKey();
        final Cipher c = Cipher.getInstance(AES_TRANSFORMATION);
        // A 128-bit tag length matches the tag added when encrypting, and doFinal throws if the
        // cipher bytes or the initial vector were changed.
        final GCMParameterSpec s = new GCMParameterSpec(128, encryptedObject.getInitialVector());
        c.init(Cipher.DECRYPT_MODE, key, s);
        final byte[] decodedData = c.doFinal(encryptedObject.getCipherBytes());
        return new String(decodedData, "UTF-8");
    }

}
