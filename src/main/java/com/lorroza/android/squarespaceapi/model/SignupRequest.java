package com.lorroza.android.squarespaceapi.model;

/**
 * The JSON body of a signup; Gson writes it under these field names.
 */
public class SignupRequest {

    private final String firstName;
    private final String lastName;
    private final String email;
    private final String password;
    private final String cloneIdentifier;

    public SignupRequest(String firstName, String lastName, String email, String password, String cloneIdentifier) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.password = password;
        this.cloneIdentifier = cloneIdentifier;
    }
}
