package com.lorroza.android.squarespaceapi.inventory.model;

/**
 * The kind of a product, sent as the number in "productType".
 */
public enum ProductType {
    PHYSICAL(1),
    SERVICE(2),
    GIFT_CARD(3),
    DIGITAL(4);

    private final int value;

    private ProductType(int value) {
        this.value = value;
    }

    /**
     * Overloads the built-in valueOf(String). Returns null for an unknown number.
     */
    public static ProductType valueOf(int value) {
        for (ProductType type : ProductType.values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
