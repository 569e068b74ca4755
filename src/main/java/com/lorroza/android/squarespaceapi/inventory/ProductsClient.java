/*
 * Fetches a site's products through a Retrofit interface obtained from a SquarespaceClient, which
 * is built once from the given Retrofitter and shared by both fetch methods. Each fetch follows
 * the same steps: get the ProductsApi bound to the site's uuid, create the call, pass it with the
 * uuid to hitApi, then unwrap the body. buildTypeAdapters supplies the Gson deserializer that lets
 * the interface type RemoteProduct be read from JSON.
 */
package com.lorroza.android.squarespaceapi.inventory;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.squarespaceapi.Retrofitter;
import com.lorroza.android.squarespaceapi.SquarespaceAuthException;
import com.lorroza.android.squarespaceapi.SquarespaceClient;
import com.lorroza.android.squarespaceapi.inventory.model.RemoteProduct;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * A client that provides access to a site's products.
 */
public class ProductsClient {

    private static final Logger LOG = new Logger(ProductsClient.class);

    private final SquarespaceClient client;

    public ProductsClient(Retrofitter retrofitter) {
        client = new SquarespaceClient(retrofitter);
    }

    public List<RemoteProduct> getProducts(String uuid) throws SquarespaceAuthException {
        ProductsApi api = client.getApi(uuid, ProductsApi.class);
        Call<GetRemoteProductsResponse> call = api.getProducts();
        Response<GetRemoteProductsResponse> response = client.hitApi(call, uuid);
        // Retrofit's body() is null for an unsuccessful response, so this unwrap relies on hitApi
        // having returned a successful one.
        return response.body().results;
    }

    public RemoteProduct getProduct(String uuid, String productId) throws SquarespaceAuthException {
        ProductsApi api = client.getApi(uuid, ProductsApi.class);
        Call<RemoteProduct> call = api.getProduct(productId);
        Response<RemoteProduct> response = client.hitApi(call, uuid);
        return response.body();
    }

    public static Map<Type, Object> buildTypeAdapters() {
        // Keyed by Type so each entry pairs a type with its Gson adapter; only RemoteProduct is
        // registered.
        Map<Type, Object> typeAdapters = new HashMap<>();
        typeAdapters.put(RemoteProduct.class, new RemoteProductDeserializer());
        return typeAdapters;
    }

}
