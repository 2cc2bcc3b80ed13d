package com.valvotra.scim.schema.evaluation.json;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.schema.validation.ValidationError;
import com.valvotra.scim.util.JsonUtils;

import io.vavr.collection.CharSeq;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Option;
import io.vavr.control.Validation;

import java.time.Instant;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for the JSON-backed contexts. It builds child contexts and resolves paths of keys
 * through nested objects and arrays.
 */
public abstract class JsonElementContext implements MutationContainerContext {
    private static final List<CharSeq> CORE_SCHEMA = List.of(
            "urn:scim:schemas:core:1.0",
            "urn:ietf:params:scim:schemas:core:2.0:User",
            "urn:ietf:params:scim:schemas:core:2.0:Group"
    ).map(CharSeq::of);


    /**
     * Attempts to resolve a given path from the given context object. When
     * the resolution ends with a container node (JSONObject or JSONArray),
     * that returned value will be a MutationContainerContext wrapping around
     * the container such that new values can be added to the container. When
     * the resolution ends with a value node (e.g. String, Integer, Boolean),
     * that returned value will be a MutationContext wrapping around
     * the value such that the value can be replaced or removed an write-back
     * its change to the JsonElementContext's parent object.
     *
     * @param path A list of keys indicating how to traverse the JSONObject
     *             and JSONArray structures to retrieve a value. Example:
     *             ["package", "dependencies"] assuming the following JSONObject:
     *             <pre>
     *             {
     *                 "package": {
     *                     "name": "arithmetic"
     *                     "dependencies" : [
     *                         {
     *                             "package" "max"
     *                         },
     *                         {
     *                             "package" "min"
     *                         }
     *                     ]
     *                 }
     *             }
     *             </pre>
     *             would resolve to a JsonElementContext that wraps the JSONArray represented
     *             by the dependencies key. All of te items in that array
     *             would resolve to a JsonElementContext under the "dependencies" key
     *             of the wrapping JSONObject.
     * @return A list of child elements by for the given path.
     */
    @Override
    public <T extends MutationContext> List<T> resolve(Seq<String> path) {
        return resolve(this, path);
    }

    <T extends MutationContext> List<T> resolve(MutationContainerContext ctx, Seq<String> path) {
        Function<MutationContext, T> TYPECAST = t -> (T) t;
        // An empty path resolves to the context itself. Otherwise every match for the head key is
        // followed, so keys repeated through arrays can resolve to many elements.
        if (path.isEmpty()) {
            return List.of(ctx).map(TYPECAST);
        } else {
            List<T> next = ctx.getElementByKey(path.head()).map(TYPECAST);
            if (path.tail().isEmpty()) {
                return next;
            } else {
                // Every intermediate match is cast to a container. A primitive found partway down
                // a path throws ClassCastException here.
                return next.map(n -> (MutationContainerContext) n)
                        .map(nextContainer -> resolve(nextContainer, path.tail()))
                        .flatMap(Function.identity()).map(TYPECAST);
            }
        }
    }


    /**
     * Creates a new MutationContext from the given JSON object base on the type of thee object.
     *
     * @param maybeKey The key of the element we're wrapping. The Option[String] type
     *                 allows for the case where the element being wrapped is the top-level
     *                 object. Otherwise, this JSON element can be looked up based on this key.
     * @param value    The JSON value element to wrap in a new JsonElementContext.
     * @return MutationContext wrapping the given value.
     */
    MutationContext toMutationContext(Option<String> maybeKey, Object value) {
        if (value instanceof JSONObject) {
            return new JsonContainerContext(maybeKey, Option.of(this), (JSONObject) value);
        } else if (value instanceof JSONArray) {
            // An array needs a key so it can write itself back to its parent. Wrapping an unkeyed
            // array, for example one nested directly in another array, makes maybeKey.get() throw.
            return new JsonArrayContext(maybeKey.get(), this, (JSONArray) value);
        } else if (value instanceof Boolean) {
            return new JsonBooleanContext(this, maybeKey, (Boolean) value);
        } else if (value instanceof Integer) {
            return new JsonIntegerContext(this, maybeKey, (Integer) value);
        } else if (value instanceof String) {
            String stringValue = (String) value;
            String key = maybeKey.getOrElse("");

            // Strings under "created" or "lastModified" are parsed as date-times, so a malformed
            // value fails at this point.
            if (StringUtils.equals(key, "created") || StringUtils.equals(key, "lastModified")) {
                Instant instant = JsonUtils.dateTimeToInstant(stringValue);
                return new JsonDateTimeContext(this, maybeKey, instant);
            } else {
                return new JsonStringContext(this, maybeKey, false, stringValue);
            }
        } else {
            // Any other type, such as Long, Double or JSONObject.NULL, has no context and throws.
            throw new RuntimeException("Unrecognized key '" + maybeKey + "' with value of type " + value.getClass());
        }
    }

    /**
     * Replace a child node of this element with the new JSON element value.
     *
     * @param maybeKey The key of the parent element that (supposedly) wraps the value
     *                 to be replaced.
     * @param oldValue The value to be replaced.
     * @param value    The JSON element replacing the value to be replaced.
     * @return Validation object of Unit type indicating either successful replacement
     * or replacement error representing the nature of the replacement error.
     */
    abstract Validation<ValidationError, Void> replaceDescendant(Option<String> maybeKey, Object oldValue, Object value);

    /**
     * Remove a child node of this element.
     *
     * @param key The key of the parent element that (supposedly) wraps the value
     *            to be removed.
     * @param value The value to be removed.
     * @return Validation object of Unit type indicating either successful removal
     * or removal error representing the nature of the removal error.
     */
    abstract Validation<ValidationError, Void> removeDescendant(Option<String> key, Object value);

    static void addValueToJsonArray(JSONArray jsonArray, Object value) {
        // A JSONArray value is flattened one level, so its items are appended individually. For
        // example, adding [3,4] to [1,2] gives [1,2,3,4].
        if (value instanceof JSONArray) {
            JsonUtils.stream((JSONArray) value, (idx, arr) -> arr.get(idx))
                    .forEach(jsonArray::put);
        } else {
            jsonArray.put(value);
        }
    }
}
