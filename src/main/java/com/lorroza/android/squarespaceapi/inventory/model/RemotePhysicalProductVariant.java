package com.lorroza.android.squarespaceapi.inventory.model;

/**
 * A variant of a physical product. Nothing reads its fields.
 */
public class RemotePhysicalProductVariant {
}
