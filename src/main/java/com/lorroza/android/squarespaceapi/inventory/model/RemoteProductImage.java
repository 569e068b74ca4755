package com.lorroza.android.squarespaceapi.inventory.model;

/**
 * An image of a product. Nothing reads its fields.
 */
public class RemoteProductImage {
}
