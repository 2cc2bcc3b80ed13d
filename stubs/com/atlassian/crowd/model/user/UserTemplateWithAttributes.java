// Stand-in for the host's Crowd directory API: the description of a user to be added or updated,
// with its attributes. Fields not set stay null (the directory stores them as ""); active is true
// unless set.
package com.atlassian.crowd.model.user;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class UserTemplateWithAttributes implements UserWithAttributes {
    private final String name;
    private String externalId;
    private String firstName;
    private String lastName;
    private String displayName;
    private String emailAddress;
    private boolean active = true;
    private final Map<String, Set<String>> attributes = new LinkedHashMap<>();

    public UserTemplateWithAttributes(String name, long directoryId) {
        this.name = name;
    }

    /** Sets the attribute to this single value; a null value removes the attribute. */
    public void setAttribute(String key, String value) {
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, Collections.singleton(value));
        }
    }

    /** The attributes of the template, each with its values (the live map of this template). */
    public Map<String, Set<String>> getAttributes() {
        return attributes;
    }

    @Override
    public Set<String> getKeys() {
        return attributes.keySet();
    }

    @Override
    public String getValue(String key) {
        Set<String> values = attributes.get(key);
        return values == null ? null : values.iterator().next();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
