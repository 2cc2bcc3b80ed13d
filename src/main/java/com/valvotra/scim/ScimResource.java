package com.valvotra.scim;

import java.util.Arrays;

/**
 * The SCIM resource endpoints, e.g. "Users" for resources of type "User".
 */
public enum ScimResource {
    USERS("Users", "User"),
    GROUPS("Groups", "Group");

    private final String endpointValue;
    private final String typeString;

    ScimResource(String endpointValue, String typeString) {
        this.endpointValue = endpointValue;
        this.typeString = typeString;
    }

    /**
     * @throws IllegalArgumentException for an endpoint that is not a SCIM resource
     */
    public static ScimResource fromEndpointValue(String value) {
        return Arrays.stream(values())
                .filter(r -> r.endpointValue.equals(value))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown SCIM resource: " + value));
    }

    public String typeString() {
        return typeString;
    }
}
