/*
 * Retrofit interface with one GET call that fetches the app manifest for a platform and product
 * under /api/2, filling both path segments from the arguments.
 */
package com.lorroza.android.squarespaceapi.version;

import com.lorroza.android.squarespaceapi.SquarespaceAuthException;
import com.lorroza.android.squarespaceapi.version.model.VersionMetadata;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface VersionMetadataApi {
    String BASE_PATH = "/api/2";

    @GET(BASE_PATH + "/mobile-platforms/{platform}/products/{product}/app-manifest")
    Call<VersionMetadata> getVersionMetadata(
            @Path("platform") String platform,
            @Path("product") String productName
    ) throws SquarespaceAuthException;

}
