/*
 * A date-time value held as an Instant, compared in time order and written to JSON as text.
 */
package com.valvotra.scim.schema.evaluation.json;

import com.valvotra.scim.util.JsonUtils;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.time.Instant;

public class JsonDateTimeContext extends JsonValueContext {
    public JsonDateTimeContext(JsonElementContext parent, Option<String> maybeKey, Instant value) {
        super(parent, maybeKey, value);
    }

    @Override
    Object jsonValue() {
        // Replace and remove pass this ISO-8601 string to the parent, not the Instant.
        return getValue().toString();
    }

    /**
     * A criteria that is not an ISO-8601 date-time matches nothing.
     */
    @Override
    public boolean evaluate(String operator, String criteria) {
        // The compareTo sign picks the result: a value later than the criteria gives a positive
        // number, so gt holds.
        return Try.of(() -> JsonUtils.dateTimeToInstant(criteria))
                .map(instant -> compare(operator, ((Instant) getValue()).compareTo(instant)))
                .getOrElse(false);
    }
}
