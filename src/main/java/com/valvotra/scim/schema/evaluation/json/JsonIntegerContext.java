package com.valvotra.scim.schema.evaluation.json;

import io.vavr.control.Option;

import org.apache.commons.lang3.math.NumberUtils;

public class JsonIntegerContext extends JsonValueContext {
    private final Integer value;

    public JsonIntegerContext(JsonElementContext parent, Option<String> maybeKey, Integer value) {
        super(parent, maybeKey);
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    Object jsonValue() {
        return value;
    }

    /**
     * A criteria that is not a number matches nothing.
     */
    @Override
    public boolean evaluate(String operator, String criteria) {
        if (!NumberUtils.isCreatable(criteria)) {
            return false;
        }
        return compare(operator, Double.compare(value, NumberUtils.createDouble(criteria)));
    }
}
