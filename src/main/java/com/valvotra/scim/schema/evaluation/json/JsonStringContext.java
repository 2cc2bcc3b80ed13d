/*
 * A string value of the document that answers all SCIM comparison operators after lowering both
 * sides.
 */
package com.valvotra.scim.schema.evaluation.json;

import io.vavr.control.Option;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class JsonStringContext extends JsonValueContext {

    /**
     * Comparisons ignore case, as SCIM string attributes do by default.
     */
    public JsonStringContext(JsonElementContext parent, Option<String> maybeKey, boolean caseExact, String value) {
        super(parent, maybeKey, value);
    }

    @Override
    public boolean evaluate(String operator, String criteria) {
        // Both sides are lowered with the root locale, so results do not change with the default
        // locale.
        String actual = ((String) getValue()).toLowerCase(Locale.ROOT);
        String expected = StringUtils.lowerCase(criteria, Locale.ROOT);
        switch (operator) {
            case "co":
                return actual.contains(expected);
            case "sw":
                return actual.startsWith(expected);
            case "ew":
                return actual.endsWith(expected);
            default:
                // Ordering operators use lexicographic order of the lowered text: "Work" eq "WORK"
                // holds, and "b" gt "A" holds because "b" follows "a".
                return compare(operator, actual.compareTo(expected));
        }
    }
}
