package com.valvotra.scim;

/**
 * SCIM error types, each with the scimType word sent in an error response.
 */
public enum ScimErrorType {
    INVALID_FILTER("invalidFilter"),
    INVALID_VALUE("invalidValue"),
    INVALID_SYNTAX("invalidSyntax"),
    INVALID_PATH("invalidPath");

    private final String scimType;

    ScimErrorType(String scimType) {
        this.scimType = scimType;
    }

    public String getScimType() {
        return scimType;
    }
}
