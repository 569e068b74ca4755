/*
 * Declares the Retrofit service interface in which each method maps one HTTP endpoint to a Call or
 * response type. ApiProvider builds an implementation of it for a base URL chosen per identifier,
 * so the same interface can reach different hosts. Methods only describe requests. Callers such as
 * AuthenticationClient pass the returned Call to SquarespaceClient.hitApi to run it. Endpoints mix
 * form-encoded fields, prebuilt JSON bodies and multipart uploads. Most paths hang off BASE_PATH,
 * while a few spell out their own prefix.
 */
package com.lorroza.android.squarespaceapi;

import com.google.gson.JsonObject;
import com.lorroza.android.squarespaceapi.model.ContentCollection;
import com.lorroza.android.squarespaceapi.model.PageResponse;
import com.lorroza.android.squarespaceapi.model.SignupKeyResponse;
import com.lorroza.android.squarespaceapi.model.SuccessfulSignupResponse;
import com.lorroza.android.squarespaceapi.model.TemplatesResponse;
import com.lorroza.android.squarespaceapi.model.UploadImageJob;
import com.lorroza.android.squarespaceapi.responses.CheckAuthenticationResponse;
import com.lorroza.android.squarespaceapi.responses.GetBlogsResponse;
import com.lorroza.android.squarespaceapi.responses.GetSitesResponse;
import com.lorroza.android.squarespaceapi.responses.LoginResponse;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

interface Api {

    /**
     * Compile-time constant, so it can be concatenated inside annotation values. The leading slash
     * makes Retrofit resolve these paths from the host root, not relative to any path in the base
     * URL.
     */
    String BASE_PATH = "/api/2";

    /**
     * Form-encoded login. The response carries both the account and a secure token, which
     * AuthenticationClient.login joins by setting the token onto the account.
     */
    @FormUrlEncoded
    @POST(BASE_PATH + "/auth/Login")
    Call<LoginResponse> login(@Field("email") String email, @Field("password") String password, @Field("isClient") boolean isClient) throws SquarespaceAuthException;

    @GET(BASE_PATH + "/auth/CheckAuthentication")
    Call<CheckAuthenticationResponse> checkAuthentication();

    /**
     * The caller serialises the JSON body, and the reply is left as an untyped JsonObject.
     */
    @POST(BASE_PATH + "/auth/password-reset/email")
    Call<JsonObject> recoverPassword(@Body RequestBody recoverPasswordJsonBody);

    @FormUrlEncoded
    @POST(BASE_PATH + "/commondata/CopyCollection")
    Call<ContentCollection> copyCollection(@Field("collectionId") String collectionId, @Field("processPointedCollections") boolean processPointedCollections) throws SquarespaceAuthException;

    @GET(BASE_PATH + "/mobile/websites")
    Call<GetSitesResponse> sitesForRoles(@Query("role") String rolesList) throws SquarespaceAuthException;

    @GET(BASE_PATH + "/content-collections/blogs")
    Call<GetBlogsResponse> getBlogs() throws SquarespaceAuthException;

    @GET(BASE_PATH + "/content-collections/{collectionId}/content-items/{contentItemId}")
    Call<RawItem> getContentItem(@Path("collectionId") String collectionId, @Path("contentItemId") String contentItemId) throws SquarespaceAuthException;

    /**
     * Every map entry becomes a query parameter, which lets callers pass paging or filter options
     * without a fixed signature. The reply is wrapped in PageResponse.
     */
    @GET(BASE_PATH + "/content-collections/{collectionId}/content-items")
    Call<PageResponse<RawItem>> getContentItems(@Path("collectionId") String collectionId, @QueryMap Map<String, String> options) throws SquarespaceAuthException;

    /**
     * The path is written out literally rather than built from BASE_PATH, though it currently
     * yields the same prefix. The job id goes in the query string.
     */
    @GET("/api/2/rest/jobs")
    Call<List<UploadImageJob>> getJobProgress(@Query("id") String id) throws SquarespaceAuthException;

    @Multipart
    @POST(BASE_PATH + "/galleries/{galleryId}/images")
    Call<JsonObject> uploadImageToGallery(@Path("galleryId") String galleryId,
                                          @Part("contentType") String mediaType,
                                          @Part("process") boolean process,
                                          @Part("index") int index,
                                          @Part("collectionId") String collectionId,
                                          @Part("fileSize") int fileSize,
                                          @Part MultipartBody.Part file) throws SquarespaceAuthException;

    /**
     * Unlike the gallery upload, fileSize here is a long, and the caller supplies the record type
     * and original file name.
     */
    @Multipart
    @POST(BASE_PATH + "/uploads/images")
    Call<SquarespaceImage> uploadImage(@Part("process") boolean process,
                                       @Part("contentType") String mediaType,
                                       @Part("collectionId") String collectionId,
                                       @Part("replaceItemId") String replacingItemId,
                                       @Part("isWordpressXmlFile") boolean isWordpressXmlFile,
                                       @Part("recordType") int recordType,
                                       @Part("fileName") String filename,
                                       @Part("fileSize") long bytes, @Part MultipartBody.Part file) throws SquarespaceAuthException;

    /**
     * Uses the older /api/1 prefix and takes the Authorization header as a parameter.
     * AuthenticationClient passes "Bearer " plus the token being revoked.
     */
    @DELETE("/api/1/login/current-token")
    Call<Void> invalidateExistingAuthToken(@Header("Authorization") String authorization);

    /**
     * Query parameters are fixed in the path, so the call takes no arguments.
     */
    @GET("/api/taxonomy/website?flags=5&limit=100")
    Call<TemplatesResponse> getTemplates() throws SquarespaceAuthException;

    /**
     * The X-Key header must hold the key returned by getSignupKey, which is why signup fetches
     * that key first.
     */
    @POST(Api.BASE_PATH + "/signups/standard-sites")
    Call<SuccessfulSignupResponse> signup(@Body RequestBody body, @Header("X-Key") String signupKey);

    @POST(Api.BASE_PATH + "/auth/SignupKey")
    Call<SignupKeyResponse> getSignupKey();

    /**
     * Creates a text post in a blog collection. updateContentItem below PUTs to the same path plus
     * the item id.
     */
    @POST(Api.BASE_PATH + "/content/blogs/{collectionId}/text-posts")
    Call<RawItem> saveContentItem(@Path("collectionId") String collectionId, @Body RequestBody blogPostJsonBody) throws SquarespaceAuthException;

    @PUT(Api.BASE_PATH + "/content/blogs/{collectionId}/text-posts/{contentItemId}")
    Call<RawItem> updateContentItem(@Path("collectionId") String collectionId, @Path("contentItemId") String contentItemId, @Body RequestBody blogPostJsonBody) throws SquarespaceAuthException;
}
