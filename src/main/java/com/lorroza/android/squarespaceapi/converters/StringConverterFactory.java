/*
 * A Retrofit converter factory for String bodies. A String request body or part is sent as UTF-8
 * plain text, and a String response is read as the whole body text. For any other type both
 * methods return null, which makes Retrofit ask the next registered factory.
 */
package com.lorroza.android.squarespaceapi.converters;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Sends String bodies and parts as plain text and reads String responses as text. Any other type
 * is left to the next converter.
 */
public class StringConverterFactory extends Converter.Factory {

    /**
     * Parsed once and shared by every request converter this factory builds.
     */
    private static final MediaType TEXT_PLAIN = MediaType.parse("text/plain; charset=UTF-8");

    public static StringConverterFactory create() {
        return new StringConverterFactory();
    }

    private StringConverterFactory() {
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        // The identity check matches only the String class itself, not any other Type that stands
        // for String.
        if (type != String.class) {
            return null;
        }
        return new Converter<String, RequestBody>() {
            @Override
            public RequestBody convert(String value) {
                return RequestBody.create(TEXT_PLAIN, value);
            }
        };
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (type != String.class) {
            return null;
        }
        return new Converter<ResponseBody, String>() {
            @Override
            public String convert(ResponseBody value) throws IOException {
                // string() reads the whole body into memory and closes it, so the body cannot be
                // read a second time.
                return value.string();
            }
        };
    }
}
