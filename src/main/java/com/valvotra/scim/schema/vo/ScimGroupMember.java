/*
 * Reference to a group member, identified by an id value, display text and a resource kind limited
 * to users or groups. The constructor enforces that limit and non-null fields. The getters fulfil
 * ScimMembership, and ordering uses the value alone.
 */
package com.valvotra.scim.schema.vo;

import com.valvotra.scim.ScimResource;

import java.util.Objects;

/**
 * A group member refers to either a user or a group resource.
 */
public class ScimGroupMember implements ScimMembership, Comparable<ScimGroupMember> {
    private String value;
    private String display;
    private final ScimResource resource;

    /**
     * Defaults the kind to USERS; ScimUser.toScimGroupMember relies on this form.
     */
    public ScimGroupMember(String value, String display) {
        this(value, display, ScimResource.USERS);
    }

    public ScimGroupMember(String value, String display, ScimResource resource) {
        // This check runs before requireNonNull, so a null resource fails here with
        // IllegalArgumentException ("Invalid member resource type: null") rather than
        // NullPointerException.
        if (resource != ScimResource.USERS && resource != ScimResource.GROUPS) {
            throw new IllegalArgumentException("Invalid member resource type: " + resource);
        }
        this.value = Objects.requireNonNull(value);
        this.display = Objects.requireNonNull(display);
        this.resource = Objects.requireNonNull(resource);
    }

    public boolean isGroup() {
        return resource == ScimResource.GROUPS;
    }

    /*
        ScimMembership implementation
    */

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getDisplay() {
        return display;
    }

    @Override
    public String getType() {
        // The string comes from the resource enum, so users and groups each map to their own type
        // text.
        return resource.typeString();
    }

    @Override
    public ScimResource getResource() {
        return resource;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScimGroupMember that = (ScimGroupMember) o;
        return value.equals(that.value) &&
          display.equals(that.display) &&
          resource == that.resource;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, display, resource);
    }

    @Override
    public String toString() {
        return "ScimGroupMember{" +
          "value='" + value + '\'' +
          ", display='" + display + '\'' +
          ", resource=" + resource +
          '}';
    }

    @Override
    public int compareTo(ScimGroupMember o) {
        // Ordering is by value only, while equals also checks display and resource, so members
        // with the same value compare as 0 even when they are not equal.
        return getValue().compareTo(o.getValue());
    }
}
