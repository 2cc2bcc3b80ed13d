/*
 * User resource value holding common attributes, a name, a login name, an email, an active flag,
 * the enterprise extension, group references and an optional user type. Only userName and groups
 * are null-checked; the rest are stored as given. Equality, hash and toString each cover only some
 * fields. toScimGroupMember produces the reference that goes into a group's member list.
 */
package com.valvotra.scim.schema.vo;

import com.valvotra.scim.ScimResource;

import io.vavr.collection.List;
import io.vavr.control.Option;

import java.util.Objects;

@SuppressWarnings("UnusedDeclaration")
public class ScimUser extends ScimObject {
    private final String userName;
    private final String email;
    private final boolean active;
    private final List<ScimUserGroup> groups;
    private final ScimUserEnterpriseAttrs enterpriseAttr;
    private final ScimName name;
    private final Option<String> userType;

    /**
     * commonAttr goes to ScimObject. name, email, enterpriseAttrs and userType are not checked and
     * may be null.
     */
    public ScimUser(ScimCommonAttr commonAttr,
                    ScimName name,
                    String userName,
                    String email,
                    boolean active,
                    ScimUserEnterpriseAttrs enterpriseAttrs,
                    List<ScimUserGroup> groups,
                    Option<String> userType) {
        super(commonAttr);
        this.userName = Objects.requireNonNull(userName);
        this.groups = Objects.requireNonNull(groups);
        this.email = email;
        this.name = name;
        this.active = active;
        this.enterpriseAttr = enterpriseAttrs;
        this.userType = userType;
    }

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
    }

    public ScimName getName() {
        return name;
    }

    public Option<String> getUserType() {
        return userType;
    }

    public List<ScimUserGroup> getGroups() {
        return groups;
    }

    public boolean isActive() {
        return active;
    }

    public ScimUserEnterpriseAttrs getEnterpriseAttr() {
        return enterpriseAttr;
    }

    /**
     * Uses the two-argument ScimGroupMember constructor, so the reference is typed USERS and
     * userName, not the ScimName, becomes its display text.
     */
    public ScimGroupMember toScimGroupMember() {
        return new ScimGroupMember(commonAttr.getId(), userName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScimUser scimUser = (ScimUser) o;
        // groups, enterpriseAttr and userType are not compared, so users that differ only in those
        // are equal. hashCode hashes the same five fields to stay consistent with this.
        return commonAttr.equals(scimUser.commonAttr) &&
          userName.equals(scimUser.userName) &&
          Objects.equals(email, scimUser.email) &&
          Objects.equals(name, scimUser.name) &&
          active == scimUser.active;
    }

    @Override
    public int hashCode() {
        return Objects.hash(commonAttr, userName, email, name, active);
    }

    @Override
    public ScimResource getResourceType() {
        return ScimResource.USERS;
    }

    @Override
    public String toString() {
        // active is printed inside quotes, and enterpriseAttr and userType are omitted.
        return "ScimUser{" +
          "userName='" + userName + '\'' +
          ", email='" + email + '\'' +
          ", name='" + name + '\'' +
          ", active='" + active + '\'' +
          ", groups=" + groups +
          ", scimCommon=" + commonAttr +
          '}';
    }
}
