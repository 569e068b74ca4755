package com.lorroza.android.squarespaceapi.inventory.model;

/**
 * Extra product details. Nothing reads its fields.
 */
public class AdditionalProductInfo {
}
