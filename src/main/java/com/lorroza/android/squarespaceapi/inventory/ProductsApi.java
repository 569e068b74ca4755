package com.lorroza.android.squarespaceapi.inventory;

import com.lorroza.android.squarespaceapi.inventory.model.RemoteProduct;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Retrofit service for a site's products. Gson needs ProductsClient.buildTypeAdapters() to read
 * RemoteProduct.
 */
interface ProductsApi {

    String BASE_PATH = "/api/2/commerce/products";

    @GET(BASE_PATH)
    Call<GetRemoteProductsResponse> getProducts();

    @GET(BASE_PATH + "/{productId}")
    Call<RemoteProduct> getProduct(@Path("productId") String productId);
}
