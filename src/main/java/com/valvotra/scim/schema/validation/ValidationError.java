/*
 * Represents a SCIM validation failure as an error type paired with a readable description. Static
 * factories wrap one such error in a vavr Validation invalid result. Some factories return the
 * single error. Others return it inside a one-element Seq, which matches validations whose error
 * side is a sequence.
 */
package com.valvotra.scim.schema.validation;

import com.valvotra.scim.ScimErrorType;

import io.vavr.API;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Validation;

public class ValidationError {
    private final ScimErrorType errorType;
    private final String description;

    /**
     * Prefixes the attribute name onto the description; e.g. ("userName", "too long") yields
     * "'userName' is missing or invalid: too long".
     */
    public ValidationError(ScimErrorType errorType, String attributeName, String description) {
        this(errorType, String.format("'%s' is missing or invalid: %s", attributeName, description));
    }

    public ValidationError(ScimErrorType errorType, String description) {
        this.errorType = errorType;
        this.description = description;
    }

    public ScimErrorType getErrorType() {
        return errorType;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "ValidationError{" +
          "errorType=" + errorType +
          ", description='" + description + '\'' +
          '}';
    }

    /**
     * The generic T lets the result fit any Validation chain whatever its success type; the error
     * type is always INVALID_VALUE.
     */
    public static <T> Validation<ValidationError, T> invalidAttribute(String attributeName, String description) {
        ValidationError ve = new ValidationError(ScimErrorType.INVALID_VALUE, attributeName, description);
        return Validation.invalid(ve);
    }

    /**
     * Same message and type as invalidAttribute, but the error is wrapped in a one-element Seq
     * built with API.Seq.
     */
    public static <T> Validation<Seq<ValidationError>, T> invalidAttributeSeq(String attributeName, String description) {
        ValidationError ve = new ValidationError(ScimErrorType.INVALID_VALUE, attributeName, description);
        return Validation.invalid(API.Seq(ve));
    }

    public static <T> Validation<ValidationError, T> resourceIdMismatch(
      String attributeName,
      String resourceId,
      String jsonId) {
        // The payload id is printed before the URL id; e.g. ("id", "a", "b") gives "id 'b' in
        // payload does not match URL resource identifier (a)".
        ValidationError ve = new ValidationError(
          ScimErrorType.INVALID_SYNTAX,
          String.format(
            "%s '%s' in payload does not match URL resource identifier (%s)",
            attributeName,
            jsonId,
            resourceId));
        return Validation.invalid(ve);
    }

    public static <T> Validation<ValidationError, T> requiredAttributeMissing(String attributeName) {
        ValidationError ve = new ValidationError(
          ScimErrorType.INVALID_SYNTAX,
          String.format(
            "'%s' is required but was not found in JSON fragment",
            attributeName));
        return Validation.invalid(ve);
    }

    /**
     * Builds the one-element sequence with List.of rather than API.Seq; both are Seq, so the
     * return type is the same.
     */
    public static <T> Validation<Seq<ValidationError>, T> emptyBody() {
        ValidationError ve = new ValidationError(
          ScimErrorType.INVALID_SYNTAX,
          "Empty JSON request body");
        return Validation.invalid(List.of(ve));
    }
}
