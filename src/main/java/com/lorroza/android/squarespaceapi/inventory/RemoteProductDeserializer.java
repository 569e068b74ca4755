/*
 * Turns a product JSON object into the concrete RemoteProduct class that matches its numeric
 * productType field, since Gson cannot instantiate the interface itself. The type is read first,
 * then the whole object is handed back to Gson to fill the chosen class reflectively.
 */
package com.lorroza.android.squarespaceapi.inventory;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.lorroza.android.squarespaceapi.inventory.model.ProductType;
import com.lorroza.android.squarespaceapi.inventory.model.RemoteDigitalProduct;
import com.lorroza.android.squarespaceapi.inventory.model.RemoteGiftCard;
import com.lorroza.android.squarespaceapi.inventory.model.RemotePhysicalProduct;
import com.lorroza.android.squarespaceapi.inventory.model.RemoteProduct;
import com.lorroza.android.squarespaceapi.inventory.model.RemoteServiceProduct;

import java.lang.reflect.Type;

/**
 * Deserializer from JSON to {@link RemoteProduct}
 */
public class RemoteProductDeserializer implements JsonDeserializer<RemoteProduct> {

    @Override
    public RemoteProduct deserialize(JsonElement productObject, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The object must carry a numeric productType; if the field is absent, get returns null
        // and this line throws.
        int productTypeInt = productObject.getAsJsonObject().get("productType").getAsInt();
        ProductType productType = ProductType.valueOf(productTypeInt);
        RemoteProduct product;

        // Use the special gson objects to do the actual deserialization as we know the exact type.
        if (productType == ProductType.PHYSICAL) {
            product = context.deserialize(productObject, RemotePhysicalProduct.class);
        } else if (productType == ProductType.SERVICE) {
            product = context.deserialize(productObject, RemoteServiceProduct.class);
        } else if (productType == ProductType.DIGITAL) {
            product = context.deserialize(productObject, RemoteDigitalProduct.class);
        } else {
            // Any ProductType other than physical, service and digital is read as a gift card.
            product = context.deserialize(productObject, RemoteGiftCard.class);
        }

        return product;
    }
}
