/*
 * Wraps a `JSONObject`, either the root document (no key and no parent) or a nested object reached
 * through a parent context, and carries out lookup, insertion and mutation on it. Child values are
 * wrapped on demand with this context as their parent, so child edits call back into
 * `replaceDescendant` or `removeDescendant` here. `insertValue` creates missing intermediate
 * objects, `addValue` merges keys and appends into existing arrays, and `replace` either
 * overwrites fields at the root or delegates to the parent. All changes are written directly into
 * the wrapped `JSONObject`.
 */
package com.valvotra.scim.schema.evaluation.json;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.ScimErrorType;
import com.valvotra.scim.patch.AttributeFilterEvaluationVisitor;
import com.valvotra.scim.schema.validation.ValidationError;

import io.vavr.collection.Iterator;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Option;
import io.vavr.control.Validation;

import java.util.Objects;

import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Default implementation of MutationContainerContext.
 */
public class JsonContainerContext extends JsonElementContext {
    /**
     * `maybeKey` and `parent` are both empty for the root object and both set for objects created
     * through `toMutationContext`.
     */
    private final Option<String> maybeKey;
    private final Option<JsonElementContext> parent;
    protected final JSONObject jsonObject;

    public JsonContainerContext(JSONObject jsonObject) {
        this(Option.none(), Option.none(), jsonObject);
    }

    public JsonContainerContext(Option<String> maybeKey, Option<JsonElementContext> parent, JSONObject jsonObject) {
        this.maybeKey = Objects.requireNonNull(maybeKey);
        this.parent = Objects.requireNonNull(parent);
        this.jsonObject = Objects.requireNonNull(jsonObject);
    }

    @Override
    public Object getValue() {
        return jsonObject;
    }

    @Override
    public List<MutationContext> getElementByKey(String key) {
        return Option.of(jsonObject.opt(key))
                .map(value -> toMutationContext(Option.of(key), value))
                .toList();
    }

    @Override
    public List<MutationContext> getByValueSelectionFilter(ParseTree filter) {
        return List.ofAll(Iterator.ofAll(jsonObject.iterator()))
                .map(key -> toMutationContext(Option.of(key), jsonObject.get(key)))
                // only try to apply attribute selection filter over containers, skip over primitive values
                .filter(mc -> mc instanceof MutationContainerContext)
                // filter using the attribute selection filter
                .filter(mc -> new AttributeFilterEvaluationVisitor(mc).visit(filter));
    }

    @Override
    public boolean evaluate(String operator, String criteria) {
        throw new RuntimeException("evaluate called on container context");
    }


    /**
     * @param path  The path in a patch document to a new value.
     * @param value The value to insert.
     * @return Validation object of Unit type indicating either successful insertion
     * or insertion error representing the nature of the insertion error.
     */
    @Override
    public Validation<ValidationError, Void> insertValue(Seq<String> path, Object value) {
        // Walks the path one key at a time, creating missing objects on the way. For example,
        // `["name","givenName"]` on `{}` produces `{"name":{"givenName":v}}`.
        String thisKey = path.head();
        Seq<String> tail = path.tail();
        // The last segment overwrites whatever value the key already held.
        if (tail.isEmpty()) {
            jsonObject.put(thisKey, value);
            return Validation.valid(null);
        } else {
            Object opt = jsonObject.opt(thisKey);
            if (opt == null) {
                JSONObject container = new JSONObject();
                jsonObject.put(thisKey, container);
                // The cast holds because `toMutationContext` always wraps a `JSONObject` as a
                // `JsonContainerContext`.
                JsonContainerContext next = (JsonContainerContext) toMutationContext(Option.of(thisKey), container);
                return next.insertValue(tail, value);
            } else {
                MutationContext mc = toMutationContext(Option.of(thisKey), opt);
                // An existing array delegates to `JsonArrayContext`, which inserts into each of
                // its elements; a primitive stops the walk with `INVALID_PATH`.
                if (mc instanceof MutationContainerContext) {
                    return ((MutationContainerContext) mc).insertValue(tail, value);
                } else {
                    return Validation.invalid(
                            new ValidationError(
                                    ScimErrorType.INVALID_PATH,
                                    String.format("%s along path %s is a primitive value, further insertion not possible", thisKey, path.mkString("."))
                            )
                    );
                }
            }
        }
    }

    @Override
    public Validation<ValidationError, Void> addValue(Object value) {
        if (!(value instanceof JSONObject)) {
            return Validation.invalid(
                    new ValidationError(
                            ScimErrorType.INVALID_VALUE,
                            String.format("'%s': value must be JSONObject. Found: %s", maybeKey, value.getClass().getSimpleName())
                    )
            );
        }

        JSONObject newJsonObject = (JSONObject) value;
        java.util.Iterator<String> keys = newJsonObject.keys();
        keys.forEachRemaining(key -> {
            Object existingValue = jsonObject.opt(key);
            Object newValue = newJsonObject.get(key);
            if (existingValue instanceof JSONArray) {
                addValueToJsonArray((JSONArray) existingValue, newValue);
            } else {
                jsonObject.put(key, newValue);
            }
        });

        return Validation.valid(null);
    }

    @Override
    public Validation<ValidationError, Void> replace(Object newValue) {
        if (!(newValue instanceof JSONObject)) {
            return Validation.invalid(
                    new ValidationError(
                            ScimErrorType.INVALID_VALUE,
                            "'" + maybeKey + "': value must be JSONObject. Found: " + newValue.getClass().getSimpleName()
                    )
            );
        }

        // At the root, every field of the new object except "id" and "schemas" is copied in, and
        // fields absent from the new value are kept. For example,
        // `{"id":1,"title":"a","nickName":"n"}` replaced with `{"id":2,"title":"b"}` gives
        // `{"id":1,"title":"b","nickName":"n"}`.
        if (parent.isEmpty() && ((JSONObject) newValue).isJSONObject()) {
            // top-level replace of user or group (e.g. op: "replace", path: "", value: <new-user-object>)

            JSONObject newJsonObject = (JSONObject) newValue;
            java.util.Iterator<String> keys = newJsonObject.keys();
            keys.forEachRemaining(key -> {
                switch (key) {
                    case "id":
                    case "schemas":
                        break;
                    default:
                        Object newFieldValue = newJsonObject.get(key);
                        this.jsonObject.put(key, newFieldValue);
                        break;
                }
            });
            return Validation.valid(null);
        } else {
            // A nested object asks its parent to put the new value in its place; without a parent
            // an `INVALID_PATH` error is returned.
            return parent
                    .map(p -> p.replaceDescendant(maybeKey, jsonObject, newValue))
                    .getOrElse(
                            Validation.invalid(
                                    new ValidationError(
                                            ScimErrorType.INVALID_PATH,
                                            "Can't replace value for root container context (user or group)."
                                    )
                            )
                    );
        }
    }

    @Override
    Validation<ValidationError, Void> replaceDescendant(Option<String> maybeKey, Object oldValue, Object value) {
        jsonObject.put(maybeKey.get(), value);
        return Validation.valid(null);
    }

    @Override
    Validation<ValidationError, Void> removeDescendant(Option<String> maybeKey, Object value) {
        jsonObject.remove(maybeKey.get());
        return Validation.valid(null);
    }

    @Override
    public Validation<ValidationError, Void> remove() {
        parent.peek(p -> p.removeDescendant(maybeKey, jsonObject));
        return Validation.valid(null);
    }

    @Override
    public String toString() {
        return "JsonContainerContext{" +
                "maybeKey=" + maybeKey +
                '}';
    }
}
