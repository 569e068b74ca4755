/*
 * The signed-in member's account data as Gson reads it. Only id and email can be read back, and
 * every field has a setter.
 */
package com.lorroza.android.squarespaceapi.model;

/**
 * The signed-in member. Gson reads it from the "member" object of the authentication check.
 */
public class MemberAccount {

    private String id;
    private String email;
    private String displayName;
    private String avatarAssetUrl;
    /**
     * Zero when the reply lacks it, since the field is a primitive.
     */
    private long createdOn;
    /**
     * Holds the token the server sent; nothing in this class reads it back.
     */
    private String authToken;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setAvatarAssetUrl(String avatarAssetUrl) {
        this.avatarAssetUrl = avatarAssetUrl;
    }

    /**
     * Epoch milliseconds.
     */
    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
