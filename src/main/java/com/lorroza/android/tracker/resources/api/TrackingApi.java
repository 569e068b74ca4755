/*
 * Declares the Retrofit endpoint for posting one analytics event as a form-encoded request
 * carrying the event name, its time and an optional data string.
 */
package com.lorroza.android.tracker.resources.api;

import com.lorroza.android.squarespaceapi.SquarespaceAuthException;

import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

interface TrackingApi {

    /**
     * Versioned prefix shared by the endpoint paths declared here.
     */
    String BASE_PATH = "/api/2";

    @FormUrlEncoded
    @POST(BASE_PATH + "/events/RecordEvent")
    Response recordEvent(@Field("event") String event,
                         @Field("t") long time,
                         @Field("data") String data) throws SquarespaceAuthException;

}
