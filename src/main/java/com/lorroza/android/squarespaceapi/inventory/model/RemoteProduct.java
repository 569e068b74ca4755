/*
 * Common read-only view over the product kinds that Gson builds, plus the nested JSON types for
 * visibility and URL that they share.
 */
package com.lorroza.android.squarespaceapi.inventory.model;

import java.util.List;

/**
 * A remote product.
 */
public interface RemoteProduct {

    // Common product info.
    ProductType getProductType();
    String getId();
    String getWebsiteId();
    VisibilityState getVisibilityState();
    String getVisibleOn();
    String getUrl();
    String getName();
    String getDescription();
    AdditionalProductInfo getAdditionalInfo();
    List<RemoteProductImage> getImages();
    boolean isFeaturedProduct();
    List<String> getTags();
    List<String> getCategories();
    String getProductFormId();

    /**
     * The visibility state of a product
     */
    public enum VisibilityState {
        VISIBLE(0, "visible"),
        SCHEDULED(1, "scheduled"),
        HIDDEN(2, "hidden");

        /**
         * Ordering position kept apart from the ordinal, running visible 0, scheduled 1, hidden 2.
         */
        public final int order;
        public final String appValue;

        VisibilityState(int order, String appValue) {
            this.order = order;
            this.appValue = appValue;
        }

        /**
         * Matches the lower-case app value while ignoring case, so "Hidden" gives HIDDEN; null or
         * any other text matches nothing and throws IllegalArgumentException.
         */
        public static VisibilityState fromValue(String appValue) {
            for (VisibilityState value : values()) {
                if (value.appValue.equalsIgnoreCase(appValue)) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Unknown app value: " + appValue);
        }
    }

    /**
     * JSON POJO for a product visibility.
     */
    class Visibility {
        public VisibilityState state;
        public String visibleOn;
    }

    /**
     * JSON shape of a product's URL; the product getters return only fullPath.
     */
    class ProductUrl {
        public String fullPath;
        public String collectionPath;
        public String productPath;
    }
}
