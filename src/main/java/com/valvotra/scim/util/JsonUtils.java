package com.valvotra.scim.util;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;

import io.vavr.collection.Stream;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.function.BiFunction;

public final class JsonUtils {
    private JsonUtils() {}

    /**
     * The JSONObjects of an array, in order; other items are skipped. Anything that is not an array,
     * null included, gives nothing.
     */
    public static Stream<JSONObject> jsonObjectStream(Object value) {
        if (!(value instanceof JSONArray)) {
            return Stream.empty();
        }
        return stream((JSONArray) value, (idx, arr) -> arr.get(idx))
                .filter(item -> item instanceof JSONObject)
                .map(item -> (JSONObject) item);
    }

    /**
     * Maps every index of the array with the given function.
     */
    public static <T> Stream<T> stream(JSONArray array, BiFunction<Integer, JSONArray, T> mapper) {
        return Stream.range(0, array.length()).map(idx -> mapper.apply(idx, array));
    }

    /**
     * Parses an ISO-8601 date-time with an offset, e.g. "2024-05-13T04:42:34Z" or
     * "2024-05-13T06:42:34.120+02:00".
     */
    public static Instant dateTimeToInstant(String value) {
        return OffsetDateTime.parse(value).toInstant();
    }
}
