package com.valvotra.scim.schema.evaluation.json;

import io.vavr.control.Option;

public class JsonBooleanContext extends JsonValueContext {
    private final Boolean value;

    public JsonBooleanContext(JsonElementContext parent, Option<String> maybeKey, Boolean value) {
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
     * Only eq and ne apply to booleans.
     */
    @Override
    public boolean evaluate(String operator, String criteria) {
        boolean equal = value == Boolean.parseBoolean(criteria);
        return ("eq".equals(operator) && equal) || ("ne".equals(operator) && !equal);
    }
}
