/*
 * Reply of the products request. Gson fills results from its "results" array.
 */
package com.lorroza.android.squarespaceapi.inventory;

import com.lorroza.android.squarespaceapi.inventory.model.RemoteProduct;

import java.util.List;

public class GetRemoteProductsResponse {

    public List<RemoteProduct> results;
}
