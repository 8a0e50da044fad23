/*
 * Serves one shared Gson instance through an eagerly created singleton. The Class overload suits
 * plain types, and the Type overload suits generic ones built with a TypeToken. Gson returns null
 * for empty input and throws on malformed JSON; a Map.class parse yields numbers as Double.
 */
package com.pritatix.sdk.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * JSON 工具 (Gson)
 */
public class JsonUtil {

    private static final JsonUtil INSTANCE = new JsonUtil();
    private final Gson mGson = new Gson();

    public static JsonUtil getInstance() {
        return INSTANCE;
    }

    public <T> T fromJson(String json, Class<T> clazz) {
        return mGson.fromJson(json, clazz);
    }

    public <T> T fromJson(String json, Type type) {
        return mGson.fromJson(json, type);
    }

    public String toJson(Object obj) {
        return mGson.toJson(obj);
    }
}
