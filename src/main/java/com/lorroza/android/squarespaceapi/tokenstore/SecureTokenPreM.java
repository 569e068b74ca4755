package com.lorroza.android.squarespaceapi.tokenstore;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import com.lorroza.android.commons.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Secure token storing and lookup with an AES key encrypted by an RSA keystore key on Android pre 6.0.
 * This Class will auto generate an RSA key pair in the android keystore and a random AES key, which is
 * encrypted with the RSA key. The encrypted AES key will be stored in preferences.
 */
public class SecureTokenPreM extends SecureTokenStore {
    private final KeyStore keyStore;
    private final SharedPreferences sharedPreferences;

    private static final String PRE_M_KEY_STORAGE_PREF = "Pre M Key Pref";
    private static final String ENCRYPTED_KEY = "Squarespace Pre M Encrypted Key";

    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String AES_TRANSFORMATION = "AES/ECB/PKCS7Padding";
    private static final String AES_KEY_SPEC = "AES";
    private static final String ANDROID_OPEN_SSL = "AndroidOpenSSL";
    private static final String AES_PROVIDER = "BC";

    private static final String DEFAULT_CHARSET = "UTF-8";

    private final Key key;

    public SecureTokenPreM(Context context) throws Exception {
        super(context);
        keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);

        //the encrypted key is kept in preferences
        sharedPreferences = context.getSharedPreferences(PRE_M_KEY_STORAGE_PREF, Context.MODE_PRIVATE);

        //generate keystore key and encrypted version of the key if it does not exist
        if (!keyStore.containsAlias(KEY_ALIAS) || !sharedPreferences.contains(ENCRYPTED_KEY)) {

            final Calendar start = Calendar.getInstance();
            final Calendar end = Calendar.getInstance();
            // The self-signed certificate for the RSA pair is valid for 30 years from now.
            end.add(Calendar.YEAR, 30);

            final KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(KEY_ALIAS)
                    .setSubject(new X500Principal("CN=" + KEY_ALIAS))
                    .setSerialNumber(BigInteger.TEN)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();

            final KeyPairGenerator kpg =
                    KeyPairGenerator.getInstance("RSA", ANDROID_KEY_STORE);
            kpg.initialize(spec);
            kpg.generateKeyPair();

            // 16 random bytes give a 128-bit AES key.
            final byte[] key = new byte[16];
            final SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(key);
            final byte[] encryptedKey = encryptKey(key);

            // Preferences hold strings, so the RSA-encrypted key is stored as Base64.
            final String encryptedKeyB64 = Base64.encodeToString(encryptedKey, Base64.DEFAULT);
            // apply() updates the in-memory preferences at once, so getSecretKey below reads the
            // new value before the disk write finishes.
            sharedPreferences.edit().putString(ENCRYPTED_KEY, encryptedKeyB64).apply();
        }

        // The AES key is decrypted once here and reused for every encrypt and decrypt call.
        key = getSecretKey();
    }

    /**
     * @param key The block of data to encrypt with the key
     * @return The encrypted block should return entirety of the bytes.
     */
    private byte[] encryptKey(byte[] key) throws Exception {
        final KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
        final Cipher inputCipher = Cipher.getInstance(RSA_TRANSFORMATION, ANDROID_OPEN_SSL);
        inputCipher.init(Cipher.ENCRYPT_MODE, entry.getCertificate().getPublicKey());

        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        final CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inputCipher);
        cipherOutputStream.write(key);
        // Closing the stream runs the final RSA step. Without it the output would be empty.
        cipherOutputStream.close();
        return outputStream.toByteArray();
    }

    /**
     * @param encryptedSecret The block of bytes to decrypt with the key
     * @return The decrypted block. Should return entirety of the bytes.
     */
    private byte[] decryptKey(byte[] encryptedSecret) throws Exception {
        final KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
        final Cipher output = Cipher.getInstance(RSA_TRANSFORMATION, ANDROID_OPEN_SSL);
        output.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());

        final CipherInputStream cipherInputStream = new CipherInputStream(
                new ByteArrayInputStream(encryptedSecret), output);

        // Reading the stream to its end triggers the final RSA decryption step.
        return IoUtils.asBytes(cipherInputStream);
    }

    @Override
    protected EncryptedObject encryptPlainText(String token) throws Exception {
        final Cipher c = Cipher.getInstance(AES_TRANSFORMATION, AES_PROVIDER);
        c.init(Cipher.ENCRYPT_MODE, key);
        final byte[] encodedBytes = c.doFinal(token.getBytes(DEFAULT_CHARSET));
        // This mode uses no IV, so none is stored.
        return new EncryptedObject(encodedBytes, null);
    }

    @Override
    protected String decryptCipherText(EncryptedObject encryptedObject) throws Exception {
        final Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION, AES_PROVIDER);
        cipher.init(Cipher.DECRYPT_MODE, key);
        final byte[] decodedBytes = cipher.doFinal(encryptedObject.getCipherBytes());
        return new String(decodedBytes, DEFAULT_CHARSET);
    }

    private Key getSecretKey() throws Exception {
        // The constructor makes sure this preference exists. Without it, decoding a null string
        // would throw.
        final byte[] encryptedKey = Base64.decode(sharedPreferences.getString(ENCRYPTED_KEY, null), Base64.DEFAULT);
        final byte[] key = decryptKey(encryptedKey);
        return new SecretKeySpec(key, AES_KEY_SPEC);
    }
}
