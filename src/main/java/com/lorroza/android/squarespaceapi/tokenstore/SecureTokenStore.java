package com.lorroza.android.squarespaceapi.tokenstore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import com.lorroza.android.commons.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Objects;

/**
 * Subclasses supply the cipher. This class serializes the resulting EncryptedObject,
 * Base64-encodes it and keeps it in the "secure_store" preferences.
 */
public abstract class SecureTokenStore {
    private static final Logger LOG = new Logger(SecureTokenStore.class.getSimpleName());

    static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    static final String KEY_ALIAS = "Squarespace Key";

    private static final String PREFERENCE_SECURE_STORE = "secure_store";
    private static final String PREFERENCE_AUTH_KEY = "auth_key";

    private final Context context;
    private final SharedPreferences sharedPreferences;

    SecureTokenStore(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences(PREFERENCE_SECURE_STORE, Context.MODE_PRIVATE);
    }

    /**
     * Serialize and encode EncryptedObject to Base64 String and store in preferences.
     * @param token the string to store
     * @throws Exception if encrypting the token fails
     */
    public void storeAuthToken(String token) throws Exception {
        // Encryption runs outside the try, so its exceptions reach the caller. Only an IOException
        // from encoding is logged and swallowed, which leaves any earlier token in place.
        final EncryptedObject encryptedObject = encryptPlainText(token);
        final ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        try {
            //serialize
            final ObjectOutputStream objectOutput = new ObjectOutputStream(arrayOutputStream);
            objectOutput.writeObject(encryptedObject);
            final byte[] data = arrayOutputStream.toByteArray();
            objectOutput.close();
            arrayOutputStream.close();

            //base64 the encrypted object
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final Base64OutputStream b64 = new Base64OutputStream(out, Base64.DEFAULT);
            b64.write(data);
            // Closing writes the final Base64 block and padding. Reading out before the close
            // would cut the data short.
            b64.close();
            out.close();

            // The Base64 output is ASCII, so turning it into a String keeps it intact.
            sharedPreferences.edit().putString(PREFERENCE_AUTH_KEY, new String(out.toByteArray())).apply();
        } catch (IOException e) {
            LOG.error("Unable to store token", e);
        }
    }

    /**
     * @return returns the token String
     * @throws Exception for major keyStore exceptions
     */
    public String retrieveAuthToken() throws Exception {
        // Returns null when no token was stored or the stored string is empty.
        if (sharedPreferences.contains(PREFERENCE_AUTH_KEY)) {
            //decode back into encrypt object
            final byte[] bytes = sharedPreferences.getString(PREFERENCE_AUTH_KEY, "").getBytes();
            if (bytes.length != 0) {
                final ByteArrayInputStream byteArray = new ByteArrayInputStream(bytes);
                final Base64InputStream base64InputStream = new Base64InputStream(byteArray, Base64.DEFAULT);
                final ObjectInputStream in = new ObjectInputStream(base64InputStream);
                // The stored bytes must deserialize as an EncryptedObject. Anything else throws a
                // ClassCastException or an IO error to the caller.
                final EncryptedObject encryptedObject = (EncryptedObject) in.readObject();
                //return decrypted cipher
                return decryptCipherText(encryptedObject);
            }
        }
        return null;
    }

    /**
     * Simple validation method to see if the SecureTokenStore can be trusted.
     * @throws Exception for major keyStore exceptions
     */
    public void validateEncryptDecryptCycle() throws Exception {
        //check encrypt + decrypt is consistent
        final EncryptedObject encryptedObject = encryptPlainText("test");
        // The cipher bytes are read as text only to check that the plaintext does not appear in
        // them.
        final String encryptedString = new String(encryptedObject.getCipherBytes());
        final String decryptedText = decryptCipherText(encryptedObject);

        // Throws if decryption does not give back "test", or if the cipher bytes still contain it.
        if (!Objects.equals("test", decryptedText) || encryptedString.contains("test")) {
            throw new Exception("Failed encryption test.");
        }
    }

    /**
     * Removes only the stored token. Keys and the encrypted AES key stay, so a new token can be
     * stored without generating them again.
     */
    public void clearAuthToken() {
        if (sharedPreferences.contains(PREFERENCE_AUTH_KEY)) {
            sharedPreferences.edit().remove(PREFERENCE_AUTH_KEY).apply();
        }
    }

    /**
     * @param token the string to be encrypted
     * @return an EncryptedObject to be serialized
     */
    protected abstract EncryptedObject encryptPlainText(String token) throws Exception;

    /**
     * @param encryptedObject the object beforehand serialized and encoded
     * @return the decrypted token string
     */
    protected abstract String decryptCipherText(EncryptedObject encryptedObject) throws Exception;
}
