package com.lorroza.android.squarespaceapi.inventory.model;

import java.util.List;

/**
 * A product sold in variants of type V.
 */
public interface ProductWithVariants<V> {

    List<String> getVariantAttributeNames();

    List<V> getVariants();
}
