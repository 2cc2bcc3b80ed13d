package com.valvotra.scim.schema.evaluation.json;

import io.vavr.control.Option;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class JsonStringContext extends JsonValueContext {
    private final boolean caseExact;

    /**
     * @param caseExact when false, comparisons ignore case, as SCIM string attributes do by default
     */
    public JsonStringContext(JsonElementContext parent, Option<String> maybeKey, boolean caseExact, String value) {
        super(parent, maybeKey, value);
        this.caseExact = caseExact;
    }

    @Override
    public boolean evaluate(String operator, String criteria) {
        String value = (String) getValue();
        String actual = caseExact ? value : value.toLowerCase(Locale.ROOT);
        String expected = caseExact ? criteria : StringUtils.lowerCase(criteria, Locale.ROOT);
        switch (operator) {
            case "co":
                return actual.contains(expected);
            case "sw":
                return actual.startsWith(expected);
            case "ew":
                return actual.endsWith(expected);
            default:
                return compare(operator, actual.compareTo(expected));
        }
    }
}
