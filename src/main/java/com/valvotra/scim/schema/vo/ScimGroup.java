/*
 * Group resource value made of common attributes, a display name and a member list. It can convert
 * itself into the lighter member and user-group references, which point back at this group by its
 * id and carry its display name.
 */
package com.valvotra.scim.schema.vo;

import com.valvotra.scim.ScimResource;

import io.vavr.collection.List;

import java.util.Objects;

public class ScimGroup extends ScimObject {
    private final String displayName;
    private final List<ScimGroupMember> members;

    /**
     * No null checks are made here, unlike ScimUser; displayName is dereferenced in equals, so a
     * null would throw there.
     */
    public ScimGroup(ScimCommonAttr commonAttr, String displayName, List<ScimGroupMember> members) {
        super(commonAttr);
        this.displayName = displayName;
        this.members = members;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<ScimGroupMember> getMembers() {
        return members;
    }

    @Override
    public ScimResource getResourceType() {
        return ScimResource.GROUPS;
    }

    /**
     * Tagged GROUPS so the reference passes ScimGroupMember's resource check and reports isGroup
     * as true.
     */
    public ScimGroupMember toScimGroupMember() {
        return new ScimGroupMember(commonAttr.getId(), displayName, ScimResource.GROUPS);
    }

    public ScimUserGroup toScimUserGroup() {
        return new ScimUserGroup(commonAttr.getId(), displayName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScimGroup scimGroup = (ScimGroup) o;
        // members is left out of equals and hashCode, so groups that differ only in membership
        // compare equal.
        return commonAttr.equals(scimGroup.commonAttr) &&
          displayName.equals(scimGroup.displayName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(commonAttr, displayName);
    }

    @Override
    public String toString() {
        return "ScimGroup{" +
          "commonAttr=" + commonAttr +
          ", displayName='" + displayName + '\'' +
          ", members=" + members +
          '}';
    }
}
