package com.lorroza.android.squarespaceapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.lorroza.android.squarespaceapi.deserializers.GetBlogsResponseDeserializer;
import com.lorroza.android.squarespaceapi.deserializers.RawItemDeserializer;
import com.lorroza.android.squarespaceapi.deserializers.SquarespaceImageDeserializer;
import com.lorroza.android.squarespaceapi.responses.GetBlogsResponse;
import com.lorroza.android.squarespaceapi.typeadapters.ImprovedDateTypeAdapter;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Class responsible for providing Gson and JsonParser instances.
 */
public class GsonProvider {
    private final Gson gson;
    private final JsonParser jsonParser;

    /**
     * Initializes a new GsonProvider instance.
     *
     * @param gsonBuilder A GsonBuilder object that you can provide for
     *                    a customized Gson object.
     * @param jsonParser  A JsonParser object that you can provide for
     *                    a customized JsonParser.
     */
    public GsonProvider(GsonBuilder gsonBuilder, JsonParser jsonParser) {
        // The defaults are registered onto the caller's builder, which is mutated.
        // registerTypeAdapter overwrites any adapter the caller had already set for these four
        // types.
        gson = initializeGson(gsonBuilder);
        // The parser is kept as given. It plays no part in building the Gson instance.
        this.jsonParser = jsonParser;
    }

    /**
     * Initializes a new GsonProvider instance with defaults.
     */
    public GsonProvider() {
        this.gson = initializeGson(new GsonBuilder());
        this.jsonParser = new JsonParser();
    }

    private Gson initializeGson(GsonBuilder gsonBuilder) {
        for (Map.Entry<Type, ?> typeAdapterEntry : buildTypeAdapterMap().entrySet()) {
            gsonBuilder.registerTypeAdapter(typeAdapterEntry.getKey(), typeAdapterEntry.getValue());
        }

        return gsonBuilder.create();
    }

    /**
     * Builds a Map of customized Gson TypeAdapters to use when building the
     * Gson object.
     * <p>
     * <pre>
     * {@code
     *
     * Map<Type, Object> typeAdapters = GsonProvider.buildTypeAdapterMap();
     * GsonBuilder gsonBuilder = new GsonBuilder();
     *
     * typeAdapters.put(Response.class, new Deserializer());
     *     .
     *     .
     *     .
     *
     * for (Map.Entry<Type, ?> typeAdapterEntry : typeAdapters.entrySet())
     *     gsonBuilder.registerTypeAdapter(typeAdapterEntry.getKey(), typeAdapterEntry.getValue());
     *
     * Gson gson = gsonBuilder.create();
     *
     * }
     * </pre>
     * <p>
     * You can augment or replace the returned Map with a custom Map
     * of your own.
     *
     * @return A Map containing default mappings of TypeAdapters used to
     * init Gson. All TypeAdapters contained by this method are required
     * to build a fully-functioning Gson module.
     *
     * @see  Gson
     * @see  GsonBuilder
     */
    public static Map<Type, Object> buildTypeAdapterMap() {
        // A new map and new adapter instances are built on every call, so changes a caller makes
        // to the returned map never reach other providers.
        Map<Type, Object> typeAdapters = new HashMap<Type, Object>();
        typeAdapters.put(GetBlogsResponse.class, new GetBlogsResponseDeserializer());
        typeAdapters.put(SquarespaceImage.class, new SquarespaceImageDeserializer());
        typeAdapters.put(RawItem.class, new RawItemDeserializer());
        // This replaces Gson's default handling for every Date field and value.
        typeAdapters.put(Date.class, new ImprovedDateTypeAdapter());
        return typeAdapters;
    }

    /**
     * Returns the JsonParser instance provided during object
     * initialization, or the default.
     *
     * @return JsonParser instance.
     *
     * @see JsonParser
     */
    public JsonParser getJsonParserInstance() {
        return jsonParser;
    }

    /**
     * Returns the Gson instance initialized with registered
     * type adapters used for JSON (de)serialization.
     *
     * @return A Gson instance.
     *
     * @see Gson
     */
    public Gson getGsonInstance() {
        return gson;
    }
}
