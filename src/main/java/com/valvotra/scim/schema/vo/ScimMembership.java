package com.valvotra.scim.schema.vo;

import com.valvotra.scim.ScimResource;

/**
 * A reference from one resource to another: the id in value and a display text.
 */
public interface ScimMembership {
    String getValue();

    String getDisplay();

    /**
     * "User" or "Group".
     */
    String getType();

    ScimResource getResource();
}
