package com.lorroza.android.squarespaceapi;

import retrofit2.Response;

/**
 * Thrown for a 403 response: the signed-in account may not do what was asked.
 */
public class ApiPermissionException extends RuntimeException {

    public ApiPermissionException(Response response) {
        super("Permission denied, status " + response.code());
    }
}
