/*
 * Serializes every @Body argument with Gson into a UTF-8 JSON request body. It offers no response
 * converter, so responses fall to the other factories.
 */
package com.galvovex.yunganzi.core.network.api.converter;

import com.google.gson.Gson;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Turns request bodies into JSON.
 */
public class JsonConverterFactory extends Converter.Factory {

    private static final MediaType JSON = MediaType.parse("application/json; charset=UTF-8");

    private final Gson gson = new Gson();

    public static JsonConverterFactory create() {
        return new JsonConverterFactory();
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(final Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        // A converter is returned for every type, so this factory claims all @Body parameters.
        return new Converter<Object, RequestBody>() {
            @Override
            public RequestBody convert(Object value) {
                // Serializing by the declared type rather than the value's class; Gson leaves out
                // null fields, so an empty BaoliaoPostBean becomes {}.
                return RequestBody.create(JSON, gson.toJson(value, type));
            }
        };
    }
}
