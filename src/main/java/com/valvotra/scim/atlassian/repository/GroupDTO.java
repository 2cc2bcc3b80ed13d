/*
 * Wraps a Crowd group and its attribute map as an immutable record of SCIM group data. The
 * constructor reads the ksso.scim.* attributes, throws a RuntimeException if the id, created or
 * lastModified entry is absent, and parses the two timestamps as epoch milliseconds. A group
 * counts as a shadow group exactly when the shadow display-name attribute is present;
 * getDisplayName then reports that value, while getName keeps the stored, possibly prefixed, name.
 */
package com.valvotra.scim.atlassian.repository;

import com.atlassian.crowd.model.group.Group;

import io.vavr.collection.Map;
import io.vavr.control.Option;

import java.util.Date;

public class GroupDTO {

    private final String groupName;
    private final String id; // ksso.scim.id
    private final Option<String> extId; // ksso.scim.extId
    private final Date createdDate; // ksso.scim.created
    private final Date updatedDate; // ksso.scim.lastModified
    /** Present iff this group is a shadow group. */
    private final Option<String> shadowDisplayName; // ksso.scim.shadow.displayName

    public static GroupDTO create(Group group, Map<String, String> attributeMap) {
        return new GroupDTO(group.getName(), attributeMap);
    }

    private GroupDTO(String groupName, Map<String, String> attributeMap) {
        // Set first because the timestamp error messages below read it through getName().
        this.groupName = groupName;
        this.shadowDisplayName = attributeMap.get("ksso.scim.shadow.displayName");
        this.id = attributeMap.get("ksso.scim.id").getOrElseThrow(() -> new RuntimeException("Group " + groupName + " has no " + "ksso.scim.id"));
        this.extId = attributeMap.get("ksso.scim.extId");
        // A non-numeric value makes Long.valueOf throw NumberFormatException instead of the
        // missing-attribute error.
        this.createdDate = attributeMap.get("ksso.scim.created").map(Long::valueOf).map(Date::new).getOrElseThrow(() -> new RuntimeException("Group has no created ts: " + getName()));
        this.updatedDate = attributeMap.get("ksso.scim.lastModified").map(Long::valueOf).map(Date::new).getOrElseThrow(() -> new RuntimeException("Group has no updated ts: " + getName()));
    }

    public String getId() {
        return this.id;
    }

    /** The real Atlassian group name used for storage/membership; may carry the shadow prefix. */
    public String getName() {
        return groupName;
    }

    /** The visible group name: shadow groups show their display name, not the prefixed name. */
    public String getDisplayName() {
        return shadowDisplayName.getOrElse(groupName);
    }

    public boolean isShadow() {
        return shadowDisplayName.isDefined();
    }

    public Option<String> getExtId() {
        return extId;
    }

    /**
     * Returns a fresh copy so callers cannot change the stored timestamp; getUpdatedDate does the
     * same.
     */
    public Date getCreatedDate() {
        return new Date(createdDate.getTime());
    }

    public Date getUpdatedDate() {
        return new Date(updatedDate.getTime());
    }

    @Override
    public String toString() {
        return "GroupDTO{" +
                "groupName='" + groupName + '\'' +
                ", id='" + id + '\'' +
                ", extId=" + extId +
                ", createdDate=" + createdDate +
                ", updatedDate=" + updatedDate +
                '}';
    }
}
