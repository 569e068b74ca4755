/*
 * Gson-filled model of a gift card, and the class RemoteProductDeserializer uses for every product
 * type it does not map elsewhere. Public fields are set by name from JSON, and the getters expose
 * the common RemoteProduct data plus the attribute names and variants through ProductWithVariants.
 */
package com.lorroza.android.squarespaceapi.inventory.model;

import java.util.List;

/**
 * A remote gift card.
 */
public class RemoteGiftCard implements RemoteProduct, ProductWithVariants<RemoteGiftCardVariant> {
    public String id;
    public String websiteId;
    public String productFormId;
    public int productType;
    public Visibility visibility;
    public ProductUrl url;
    public String name;
    public String description;
    /**
     * price, salePrice and onSale are read from JSON but have no getter here, so they are
     * reachable only as public fields.
     */
    public Money price;
    public Money salePrice;
    public boolean onSale;
    public AdditionalProductInfo additionalInfo;
    public List<RemoteProductImage> images;
    public boolean featuredProduct;
    public List<String> tags;
    public List<String> categories;
    public List<String> variantAttributeNames;
    public List<RemoteGiftCardVariant> variants;

    @Override
    public ProductType getProductType() {
        // Returns GIFT_CARD regardless of the stored productType, which may hold any type that
        // fell through the deserializer's checks.
        return ProductType.GIFT_CARD;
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
        return visibility.state;
    }

    @Override
    public String getVisibleOn() {
        return visibility.visibleOn;
    }

    @Override
    public String getUrl() {
        // Like getVisibilityState, this needs the nested object present; a missing url leaves the
        // field null and this throws.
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

    @Override
    public List<String> getVariantAttributeNames() {
        return variantAttributeNames;
    }

    @Override
    public List<RemoteGiftCardVariant> getVariants() {
        return variants;
    }
}
