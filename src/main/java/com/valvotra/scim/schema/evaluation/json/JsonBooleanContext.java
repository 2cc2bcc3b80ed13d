/*
 * A boolean value of the document that answers eq and ne filter comparisons.
 */
package com.valvotra.scim.schema.evaluation.json;

import io.vavr.control.Option;

public class JsonBooleanContext extends JsonValueContext {
    public JsonBooleanContext(JsonElementContext parent, Option<String> maybeKey, Boolean value) {
        super(parent, maybeKey, value);
    }

    /**
     * Only eq and ne apply to booleans.
     */
    @Override
    public boolean evaluate(String operator, String criteria) {
        // Any criteria other than true in some case parses as false, so eq "yes" matches a false
        // value.
        boolean equal = getValue().equals(Boolean.parseBoolean(criteria));
        return ("eq".equals(operator) && equal) || ("ne".equals(operator) && !equal);
    }
}
