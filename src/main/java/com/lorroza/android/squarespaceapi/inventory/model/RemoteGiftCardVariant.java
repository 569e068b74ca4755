package com.lorroza.android.squarespaceapi.inventory.model;

/**
 * A variant of a gift card. Nothing reads its fields.
 */
public class RemoteGiftCardVariant {
}
