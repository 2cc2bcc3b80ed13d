/*
 * Base for SCIM resources: holds the common attributes given at construction, reads the external
 * id from them, and leaves each subclass to name its resource type.
 */
package com.valvotra.scim.schema.vo;

import com.valvotra.scim.ScimResource;

import io.vavr.control.Option;

/**
 * A SCIM resource: its common attributes and its resource type.
 */
public abstract class ScimObject {
    protected final ScimCommonAttr commonAttr;

    protected ScimObject(ScimCommonAttr commonAttr) {
        this.commonAttr = commonAttr;
    }

    public ScimCommonAttr getCommonAttr() {
        return commonAttr;
    }

    public Option<String> getExternalId() {
        return commonAttr.getExternalId();
    }

    public abstract ScimResource getResourceType();
}
