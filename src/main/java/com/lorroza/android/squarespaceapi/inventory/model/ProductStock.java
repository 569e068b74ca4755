/*
 * Represents a stock level as either a non-negative count or unlimited, where a null quantity
 * means unlimited and one shared instance stands for it.
 */
package com.lorroza.android.squarespaceapi.inventory.model;

/**
 * Stock of a product form or variant.
 */
public class ProductStock {

    private static final ProductStock UNLIMITED = new ProductStock(null);

    // null represents indefinite stock
    private final Integer quantity;

    private ProductStock(Integer quantity) {
        this.quantity = quantity;
    }

    /**
     * Returns null for unlimited stock, so check isUnlimited before unboxing.
     */
    public Integer getQuantity() {
        return quantity;
    }

    public boolean isUnlimited() {
        return quantity == null;
    }

    public static ProductStock unlimited() {
        return UNLIMITED;
    }

    public static ProductStock quantity(int quantity) {
        if (quantity < 0) {
            throw new IllegalArgumentException("quantity must not be negative");
        }
        return new ProductStock(quantity);
    }

    public static ProductStock create(boolean unlimited, Integer quantity) {
        // quantity is unboxed only when unlimited is false: create(true, null) yields UNLIMITED,
        // create(false, 5) holds 5 and create(false, null) throws NullPointerException.
        return unlimited ? unlimited() : quantity(quantity);
    }
}
