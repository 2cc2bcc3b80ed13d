/*
 * Enterprise-extension attributes of a user, which hold only an optional manager id. none() builds
 * the empty instance. isDefined reports whether that id is present.
 */
package com.valvotra.scim.schema.vo;

import io.vavr.control.Option;

import java.util.Objects;

public class ScimUserEnterpriseAttrs {
    private final Option<String> managerId;

    /**
     * managerId must not be null: isDefined and equals call methods on it directly.
     */
    public ScimUserEnterpriseAttrs(Option<String> managerId) {
        this.managerId = managerId;
    }

    public static ScimUserEnterpriseAttrs none() {
        return new ScimUserEnterpriseAttrs(Option.none());
    }

    /**
     * True exactly when a manager id is present, which is the only attribute held here.
     */
    public boolean isDefined() {
        return managerId.isDefined();
    }

    public Option<String> getManagerId() {
        return managerId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScimUserEnterpriseAttrs that = (ScimUserEnterpriseAttrs) o;
        return  managerId.equals(that.managerId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(managerId);
    }

    @Override
    public String toString() {
        return "ScimUserEnterpriseAttrs{" +
          "managerId=" + managerId +
          '}';
    }
}
