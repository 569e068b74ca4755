/*
 * Gson-filled model of a physical product, selected by RemoteProductDeserializer for the PHYSICAL
 * type. Its public fields are set by name from JSON, and the getters expose the common
 * RemoteProduct data plus the variant attribute names and variants through ProductWithVariants.
 * Unlike the digital product, there are no product-level price fields here.
 */
package com.lorroza.android.squarespaceapi.inventory.model;

import java.util.List;

/**
 * A remote physical product.
 */
public class RemotePhysicalProduct implements RemoteProduct, ProductWithVariants<RemotePhysicalProductVariant> {
    public String id;
    public String websiteId;
    public String productFormId;
    public int productType;
    public Visibility visibility;
    public ProductUrl url;
    public String name;
    public String description;
    public AdditionalProductInfo additionalInfo;
    public List<RemoteProductImage> images;
    public boolean featuredProduct;
    public List<String> tags;
    public List<String> categories;
    /**
     * The getter returns this list as is, so changes made through the returned list alter this
     * product.
     */
    public List<String> variantAttributeNames;
    public List<RemotePhysicalProductVariant> variants;

    @Override
    public AdditionalProductInfo getAdditionalInfo() {
        return additionalInfo;
    }

    @Override
    public List<String> getCategories() {
        return categories;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isFeaturedProduct() {
        return featuredProduct;
    }

    @Override
    public ProductType getProductType() {
        // Constant PHYSICAL; the productType field from JSON is not consulted.
        return ProductType.PHYSICAL;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public List<RemoteProductImage> getImages() {
        return images;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getProductFormId() {
        return productFormId;
    }

    @Override
    public List<String> getTags() {
        return tags;
    }

    @Override
    public String getUrl() {
        return url.fullPath;
    }

    @Override
    public List<String> getVariantAttributeNames() {
        return variantAttributeNames;
    }

    @Override
    public List<RemotePhysicalProductVariant> getVariants() {
        return variants;
    }

    @Override
    public VisibilityState getVisibilityState() {
        // Needs visibility present in the JSON; otherwise the field is null and this throws
        // NullPointerException.
        return visibility.state;
    }

    @Override
    public String getVisibleOn() {
        return visibility.visibleOn;
    }

    @Override
    public String getWebsiteId() {
        return websiteId;
    }
}
