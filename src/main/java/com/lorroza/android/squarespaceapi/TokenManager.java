/*
 * Keeps authentication tokens in the single string slot of a SecureTokenStore. That slot holds
 * either an old-format plain token or a JSON object with an "oAuthToken" key. getOldToken returns
 * the stored string only when it is not JSON, and getOAuthToken reads the key only when it is.
 * setOAuthToken rewrites the slot as JSON, keeping the other keys of a stored object.
 */
package com.lorroza.android.squarespaceapi;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.commons.util.Utils;
import com.lorroza.android.squarespaceapi.tokenstore.SecureTokenStore;

import org.json.JSONObject;

class TokenManager {

    private static final Logger LOG = new Logger(TokenManager.class);
    private static final String O_AUTH_TOKEN_KEY = "oAuthToken";

    private final SecureTokenStore secureTokenStore;

    TokenManager(SecureTokenStore secureTokenStore) {
        this.secureTokenStore = secureTokenStore;
    }

    /**
     * The parse only tests the format and its result is thrown away. A stored "abc" is returned,
     * while {"oAuthToken":"x"}, an empty slot or a missing slot gives null.
     */
    String getOldToken() throws Exception {
        String tokenString = secureTokenStore.retrieveAuthToken();
        if (tokenString != null && !tokenString.isEmpty()) {
            try {
                new JSONObject(tokenString);
            } catch (Exception e) {
                //a stored token that isn't json is an old-format token
                return tokenString;
            }
        }
        return null;
    }

    /**
     * Any parse failure or missing key gives null, so a slot holding an old-format token reports
     * no OAuth token.
     */
    String getOAuthToken() throws Exception {
        String token = null;
        String tokenString = secureTokenStore.retrieveAuthToken();
        if (tokenString != null && !tokenString.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(tokenString);
                if (jsonObject.has(O_AUTH_TOKEN_KEY)) {
                    token = jsonObject.getString(O_AUTH_TOKEN_KEY);
                }
            } catch (Exception e) {
                //a stored token that isn't json holds no oauth token
            }
        }
        return token;
    }

    void setOAuthToken(String oAuthToken) throws Exception {
        JSONObject jsonObject;
        String tokenString = secureTokenStore.retrieveAuthToken();
        if (tokenString != null && !tokenString.isEmpty()) {
            try {
                jsonObject = new JSONObject(tokenString);
            } catch (Exception e) {
                // An old-format token is dropped at this point, so once the new JSON is stored,
                // getOldToken returns null.
                jsonObject = new JSONObject();
            }
        } else {
            jsonObject = new JSONObject();
        }
        jsonObject.put(O_AUTH_TOKEN_KEY, oAuthToken);
        secureTokenStore.storeAuthToken(jsonObject.toString());
    }

    /**
     * Both token formats share the one slot, so this removes either kind.
     */
    void clearAll() {
        secureTokenStore.clearAuthToken();
    }


    /**
     * Valid means only that a non-blank token is stored; nothing checks expiry or asks the server.
     * A failure reading the store is logged and reported as false.
     */
    boolean isValidOAuthTokenPresent() {
        boolean valid = false;
        try {
            String oAuthToken = getOAuthToken();
            if (!Utils.isBlank(oAuthToken)) {
                valid = true;
            }
        } catch (Exception e) {
            LOG.error("Error getting isValidOAuthToken", e);
        }
        return valid;
    }

}
