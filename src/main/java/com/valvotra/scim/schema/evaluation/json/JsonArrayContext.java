/*
 * Wraps a JSON array held under a key of a parent context and carries out lookup, filter selection
 * and mutation over the array's elements. Elements are wrapped on demand through
 * `toMutationContext` with no key. Key lookups are pushed down into each container element and the
 * results are flattened into one list. `insertValue` with a longer path is applied to every
 * element, while `replace` and `remove` go through the parent, which owns the key holding the
 * array. All edits change the wrapped `JSONArray` itself, so they show up in the enclosing
 * document.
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
 * Represents a section of the patchbody document as a JSON array value.
 * For example:
 * <code>
 * "urn:scim:schemas:extension:enterprise:1.0:manager": [
 * {
 * "value": "&lt;managerId&gt;",
 * "type": "manager"
 * }
 * ]
 * </code>
 * This section would be represented as a JsonArrayContext where
 * the key is the string "urn:scim:schemas:extension:enterprise:1.0:manager"
 * and the array value is a JSONArray representing the
 * array section of the patch body.
 */
public class JsonArrayContext extends JsonElementContext {
    /**
     * The parent's key for this array, needed when `replace` and `remove` ask the parent to
     * rewrite or drop it.
     */
    private final String key;
    private final JsonElementContext parent;
    private final JSONArray jsonArray;

    public JsonArrayContext(String key, JsonElementContext parent, JSONArray jsonArray) {
        this.key = Objects.requireNonNull(key);
        this.parent = Objects.requireNonNull(parent);
        this.jsonArray = Objects.requireNonNull(jsonArray);
    }

    @Override
    public Object getValue() {
        return jsonArray;
    }

    @Override
    public List<MutationContext> getElementByKey(String key) {
        List<MutationContext> list = List.empty();
        for (int idx = 0; idx < jsonArray.length(); idx++) {
            MutationContext arrayItem = toMutationContext(Option.none(), jsonArray.get(idx));
            if (arrayItem instanceof MutationContainerContext) {
                List<MutationContext> arrayValues = ((MutationContainerContext) arrayItem).getElementByKey(key);
                list = list.appendAll(arrayValues);
            } else {
                list = list.append(arrayItem);
            }
        }
        return List.ofAll(list);
    }

    @Override
    public List<MutationContext> getByValueSelectionFilter(ParseTree filter) {
        return List.ofAll(Iterator.ofAll(jsonArray.iterator()))
                .map(arrayElement -> toMutationContext(Option.none(), arrayElement))
                .filter(mc -> mc instanceof MutationContainerContext)
                .filter(mc -> new AttributeFilterEvaluationVisitor(mc).visit(filter));
    }

    @Override
    public boolean evaluate(String operator, String criteria) {
        return false;
    }

    @Override
    public Validation<ValidationError, Void> insertValue(Seq<String> path, Object value) {
        String thisKey = path.head();
        Seq<String> tail = path.tail();
        if (tail.isEmpty()) {
            jsonArray.put(value);
            return Validation.valid(null);
        } else {

            // An empty array gets one empty object first, so the remaining path has a container to
            // be created in.
            if (jsonArray.length() == 0) {
                jsonArray.put(new JSONObject());
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                Object item = jsonArray.get(i);

                MutationContext mc = toMutationContext(Option.none(), item);
                Validation<ValidationError, Void> v;
                if (mc instanceof MutationContainerContext) {
                    v = ((MutationContainerContext) mc).insertValue(tail, value);
                } else {
                    v = Validation.invalid(
                            new ValidationError(
                                    ScimErrorType.INVALID_PATH,
                                    String.format("%s along path %s is a primitive value, further insertion not possible", thisKey, path.mkString("."))
                            )
                    );
                }
                // Processing stops at the first failure, but elements handled earlier in the loop
                // keep their insertions.
                if (v.isInvalid()) {
                    return v;
                }
            }
            return Validation.valid(null);
        }
    }

    @Override
    public Validation<ValidationError, Void> addValue(Object newValue) {
        addValueToJsonArray(jsonArray, newValue);
        return Validation.valid(null);
    }

    @Override
    public Validation<ValidationError, Void> replace(Object value) {
        if (!(value instanceof JSONArray)) {
            return Validation.invalid(
                    new ValidationError(
                            ScimErrorType.INVALID_VALUE,
                            key + "can't be replaced: Value must be JSONArray, found: " + value.getClass().getSimpleName()
                    )
            );
        }
        // The removal must come first. The container's `addValue` appends into an existing array
        // under the same key rather than overwriting it, so without the removal the old elements
        // would remain.
        parent.removeDescendant(Option.of(key), jsonArray);
        JSONObject newValue = new JSONObject().put(key, value);
        return parent.addValue(newValue);
    }

    @Override
    Validation<ValidationError, Void> replaceDescendant(Option<String> maybeKey, Object oldValue, Object value) {
        for (int i = 0; i < jsonArray.length(); i++) {
            Object o = jsonArray.get(i);
            if (o.equals(oldValue)) {
                jsonArray.put(i, value);
            }
        }
        return Validation.valid(null);
    }

    @Override
    Validation<ValidationError, Void> removeDescendant(Option<String> maybeKey, Object value) {
        java.util.Iterator<Object> it = jsonArray.iterator();
        while (it.hasNext()) {
            if (it.next().equals(value)) {
                it.remove();
            }
        }
        return Validation.valid(null);
    }

    @Override
    public Validation<ValidationError, Void> remove() {
        return parent.removeDescendant(Option.of(key), jsonArray);
    }

    @Override
    public String toString() {
        return "JsonArrayContext{" +
                "key='" + key + '\'' +
                '}';
    }
}
