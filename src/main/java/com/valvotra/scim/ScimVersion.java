package com.valvotra.scim;

import java.util.Arrays;

/**
 * The SCIM protocol version named in the request path.
 */
public enum ScimVersion {
    V2("v2");

    private final String pathValue;

    ScimVersion(String pathValue) {
        this.pathValue = pathValue;
    }

    /**
     * @throws IllegalArgumentException for a version this plug-in does not serve
     */
    public static ScimVersion fromString(String value) {
        return Arrays.stream(values())
                .filter(v -> v.pathValue.equalsIgnoreCase(value))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unsupported SCIM version: " + value));
    }
}
