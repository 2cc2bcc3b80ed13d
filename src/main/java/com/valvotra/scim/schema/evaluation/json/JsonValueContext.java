package com.valvotra.scim.schema.evaluation.json;

import com.valvotra.scim.schema.validation.ValidationError;

import io.vavr.control.Option;
import io.vavr.control.Validation;

/**
 * A primitive value of the JSON document. Replacing or removing it writes the change back through
 * its parent.
 */
abstract class JsonValueContext implements MutationContext {
    private final JsonElementContext parent;
    private final Option<String> maybeKey;
    private final Object value;

    JsonValueContext(JsonElementContext parent, Option<String> maybeKey, Object value) {
        this.parent = parent;
        this.maybeKey = maybeKey;
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    /**
     * The value as it stands in the JSON document.
     */
    Object jsonValue() {
        return value;
    }

    @Override
    public Validation<ValidationError, Void> replace(Object newValue) {
        return parent.replaceDescendant(maybeKey, jsonValue(), newValue);
    }

    @Override
    public Validation<ValidationError, Void> remove() {
        return parent.removeDescendant(maybeKey, jsonValue());
    }

    /**
     * The ordering operators applied to a comparison result; any other operator is false.
     */
    static boolean compare(String operator, int comparison) {
        switch (operator) {
            case "eq":
                return comparison == 0;
            case "ne":
                return comparison != 0;
            case "gt":
                return comparison > 0;
            case "lt":
                return comparison < 0;
            case "ge":
                return comparison >= 0;
            case "le":
                return comparison <= 0;
            default:
                return false;
        }
    }
}
