package com.valvotra.scim.schema.evaluation.json;

import com.valvotra.scim.schema.validation.ValidationError;

import io.vavr.control.Validation;

/**
 * One element of a resource's JSON document that a PATCH operation can test, replace or remove.
 */
public interface MutationContext {
    Object getValue();

    /**
     * Applies a SCIM comparison operator (eq, ne, co, sw, ew, gt, lt, ge, le) to this value, with
     * the criteria as text without its quotes.
     */
    boolean evaluate(String operator, String criteria);

    Validation<ValidationError, Void> replace(Object value);

    Validation<ValidationError, Void> remove();
}
