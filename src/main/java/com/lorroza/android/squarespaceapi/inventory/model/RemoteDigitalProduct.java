/*
 * Gson-filled model of a digital product. The public fields take values by field name from the
 * product JSON, and the getters expose them through RemoteProduct, plus price, sale price and the
 * sale flag through BasicPricing. Unlike the variant-based product kinds, pricing sits on the
 * product itself.
 */
package com.lorroza.android.squarespaceapi.inventory.model;

import java.util.List;

/**
 * A remote digital product.
 */
public class RemoteDigitalProduct implements RemoteProduct, BasicPricing {
    public String id;
    public String websiteId;
    public String productFormId;
    /**
     * Kept as read from JSON, but getProductType ignores it and always returns DIGITAL, because
     * RemoteProductDeserializer already chose this class by that value.
     */
    public int productType;
    public Visibility visibility;
    public ProductUrl url;
    public String name;
    public String description;
    public Money price;
    public Money salePrice;
    public boolean onSale;
    public AdditionalProductInfo additionalInfo;
    public List<RemoteProductImage> images;
    public boolean featuredProduct;
    public List<String> tags;
    public List<String> categories;

    @Override
    public ProductType getProductType() {
        return ProductType.DIGITAL;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getWebsiteId() {
        return websiteId;
    }

    @Override
    public VisibilityState getVisibilityState() {
        // visibility must be present in the JSON; a missing object leaves the field null and this
        // throws.
        return visibility.state;
    }

    @Override
    public String getVisibleOn() {
        return visibility.visibleOn;
    }

    @Override
    public String getUrl() {
        // Only the full path is exposed; collectionPath and productPath are reachable through the
        // url field alone.
        return url.fullPath;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Money getPrice() {
        return price;
    }

    @Override
    public Money getSalePrice() {
        return salePrice;
    }

    @Override
    public boolean isOnSale() {
        return onSale;
    }

    @Override
    public AdditionalProductInfo getAdditionalInfo() {
        return additionalInfo;
    }

    @Override
    public List<RemoteProductImage> getImages() {
        return images;
    }

    @Override
    public boolean isFeaturedProduct() {
        return featuredProduct;
    }

    @Override
    public List<String> getTags() {
        return tags;
    }

    @Override
    public List<String> getCategories() {
        return categories;
    }

    @Override
    public String getProductFormId() {
        return productFormId;
    }
}
