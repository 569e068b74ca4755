package com.lorroza.android.squarespaceapi.inventory.model;

/**
 * A variant of a service product. Nothing reads its fields.
 */
public class RemoteServiceProductVariant {
}
