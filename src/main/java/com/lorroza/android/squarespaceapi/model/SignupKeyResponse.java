package com.lorroza.android.squarespaceapi.model;

public class SignupKeyResponse {

    /**
     * Sent back in the X-Key header of the signup request.
     */
    public String key;
}
