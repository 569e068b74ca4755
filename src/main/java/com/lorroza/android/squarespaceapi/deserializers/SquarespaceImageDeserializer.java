/*
 * Reads an upload response that pairs an array of uploaded media with a processing job. It copies
 * the first media entry's id and asset URL, plus the job id, into a new SquarespaceImage, and
 * keeps both JSON objects on it as well.
 */
package com.lorroza.android.squarespaceapi.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.lorroza.android.squarespaceapi.SquarespaceImage;

import java.lang.reflect.Type;

/**
 * Deserializer which parses a JSON response holding the uploaded media and its processing job
 * in order to produce SquarespaceImage instances.
 */
public class SquarespaceImageDeserializer implements JsonDeserializer<SquarespaceImage> {

    @Override
    public SquarespaceImage deserialize(
            JsonElement json,
            Type typeOfT,
            JsonDeserializationContext context) throws JsonParseException {

        // The root is not checked with isJsonObject first, so a non-object root makes
        // getAsJsonObject throw IllegalStateException.
        JsonObject jsonObject = json.getAsJsonObject();
        // Only element 0 of "media" is read; later entries are ignored, and an empty array throws
        // IndexOutOfBoundsException.
        JsonObject imageJson = jsonObject.get("media").getAsJsonArray().get(0).getAsJsonObject();
        JsonObject jobJson = jsonObject.get("job").getAsJsonObject();

        SquarespaceImage squarespaceImage = new SquarespaceImage();
        squarespaceImage.setContentItemId(imageJson.get("id").getAsString());
        squarespaceImage.setUrl(imageJson.get("assetUrl").getAsString());
        squarespaceImage.setImageProcessingJobId(jobJson.get("id").getAsString());
        squarespaceImage.setItemJson(imageJson);
        squarespaceImage.setJobJson(jobJson);

        return squarespaceImage;
    }

}
