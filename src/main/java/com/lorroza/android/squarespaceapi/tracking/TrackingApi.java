/*
 * Retrofit service that posts tracking events under /api/2: one event as form fields, or many as a
 * single JSON request body.
 */
package com.lorroza.android.squarespaceapi.tracking;

import com.google.gson.JsonObject;
import com.lorroza.android.squarespaceapi.SquarespaceAuthException;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Package-private, so only code in this package can build and call it.
 */
interface TrackingApi {

    String BASE_PATH = "/api/2";

    @FormUrlEncoded
    @POST(BASE_PATH + "/events/RecordEvent")
    Call<JsonObject> recordEvent(@Field("event") String event,
                                 @Field("t") long time,
                                 @Field("data") String data) throws SquarespaceAuthException;

    /**
     * Posts a JSON array of events, each {"t", "event", "data"}.
     */
    @POST(BASE_PATH + "/events/RecordEvents")
    Call<JsonObject> recordEventBatch(@Body RequestBody events);

}
