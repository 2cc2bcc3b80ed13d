/*
 * A group membership entry on a user, always typed as the groups resource, so its type text is
 * whatever ScimResource.GROUPS.typeString() returns. Equality and hash cover both value and
 * display, so the same group id with and without a display text are unequal.
 */
package com.valvotra.scim.schema.vo;

import com.valvotra.scim.ScimResource;

import java.util.Objects;

/**
 * A group the user belongs to. The display may be null when a request sent only the group id.
 */
public class ScimUserGroup implements ScimMembership {
    private final String value;
    private final String display;

    public ScimUserGroup(String value, String display) {
        // A null group id fails here with NullPointerException, while display may stay null.
        this.value = Objects.requireNonNull(value);
        this.display = display;
    }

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
        return getResource().typeString();
    }

    @Override
    public ScimResource getResource() {
        return ScimResource.GROUPS;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScimUserGroup that = (ScimUserGroup) o;
        return value.equals(that.value) &&
          Objects.equals(display, that.display);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, display);
    }

    @Override
    public String toString() {
        return "ScimUserGroup{" +
          "value='" + value + '\'' +
          ", display='" + display + '\'' +
          '}';
    }
}
