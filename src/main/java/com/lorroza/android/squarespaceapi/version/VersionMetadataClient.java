/*
 * Fetches version metadata for a product on the android platform. Each call builds the API through
 * SquarespaceClient with the fixed "oauth" identifier. The response body is returned as is, and
 * auth or unhandled API errors propagate to the caller.
 */
package com.lorroza.android.squarespaceapi.version;

import com.lorroza.android.squarespaceapi.Retrofitter;
import com.lorroza.android.squarespaceapi.SquarespaceAuthException;
import com.lorroza.android.squarespaceapi.SquarespaceClient;
import com.lorroza.android.squarespaceapi.UnhandledApiErrorException;
import com.lorroza.android.squarespaceapi.version.model.VersionMetadata;

import retrofit2.Call;
import retrofit2.Response;

public class VersionMetadataClient {

    private final SquarespaceClient squarespaceClient;

    public VersionMetadataClient(Retrofitter retrofitter) {
        squarespaceClient = new SquarespaceClient(retrofitter);
    }

    public VersionMetadata getVersionMetadata(String product) throws SquarespaceAuthException, UnhandledApiErrorException {
        Call<VersionMetadata> call = squarespaceClient.getApi(IDENTIFIER, VersionMetadataApi.class)
                .getVersionMetadata(PLATFORM, product);
        Response<VersionMetadata> response = squarespaceClient.hitApi(call);
        return response.body();
    }

    private static final String PLATFORM = "android";
    /**
     * The identifier passed to getApi for this request, distinct from the "www" identifier used by
     * tracking.
     */
    private static final String IDENTIFIER = "oauth";

}
