/*
 * An integer value of the document compared numerically against the criteria text.
 */
package com.valvotra.scim.schema.evaluation.json;

import io.vavr.control.Option;

import org.apache.commons.lang3.math.NumberUtils;

public class JsonIntegerContext extends JsonValueContext {
    public JsonIntegerContext(JsonElementContext parent, Option<String> maybeKey, Integer value) {
        super(parent, maybeKey, value);
    }

    /**
     * A criteria that is not a number matches nothing.
     */
    @Override
    public boolean evaluate(String operator, String criteria) {
        if (!NumberUtils.isCreatable(criteria)) {
            return false;
        }
        // Both sides are compared as doubles, so fractional criteria work: 3 gt "2.5" gives
        // Double.compare(3.0, 2.5) = 1, which holds.
        return compare(operator, Double.compare((Integer) getValue(), NumberUtils.createDouble(criteria)));
    }
}
