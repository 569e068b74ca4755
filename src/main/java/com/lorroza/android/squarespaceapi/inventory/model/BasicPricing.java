package com.lorroza.android.squarespaceapi.inventory.model;

/**
 * A product with one price and an optional sale price.
 */
public interface BasicPricing {

    Money getPrice();

    Money getSalePrice();

    boolean isOnSale();
}
