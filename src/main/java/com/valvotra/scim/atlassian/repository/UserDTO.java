/*
 * Holds one Crowd user's profile fields together with the SCIM bookkeeping attributes stored on
 * that user. Two of the three `create` overloads build or receive a raw attribute map and pass it
 * to the parsing constructor. The third accepts a ready `CachedUserAttributes` and skips parsing.
 * Every field is final except the user name, which `setUserName` can change after construction.
 * Parsing fails with `UserMissingAttributesException` when the id, created or lastModified
 * attribute is absent, so no instance exists without them.
 */
package com.valvotra.scim.atlassian.repository;

import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserWithAttributes;

import io.vavr.collection.List;
import io.vavr.collection.Map;

import java.util.Date;

public class UserDTO {
    private final String atlassianUserExternalId;
    private String userName;
    private final String displayName;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final boolean active;
    /**
     * Either parsed from the attribute map by the first constructor or handed in whole by the
     * second, so both paths leave it non-null only if the caller's value is.
     */
    private final CachedUserAttributes cachedUserAttributes;

    /**
     * Parses the SCIM attributes out of the map. `ksso.scim.id`, `ksso.scim.created` and
     * `ksso.scim.lastModified` are required and throw when absent. The extId, manager id and user
     * type stay as Options, so their absence is accepted.
     */
    private UserDTO(String atlassianUserExternalId,
                    String userName,
                    String firstName,
                    String lastName,
                    String displayName,
                    String email,
                    boolean active,
                    Map<String, String> attributeMap,
                    Date cachedDate) throws UserMissingAttributesException {
        this.atlassianUserExternalId = atlassianUserExternalId;
        this.userName = userName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.displayName = displayName;
        this.email = email;
        this.active = active;

        // Timestamps are stored as millisecond strings: "1000" becomes `Long` 1000 and then a Date
        // 1000 ms after the epoch. A non-numeric value makes `Long.valueOf` throw
        // `NumberFormatException`, which propagates out of the constructor.
        cachedUserAttributes = new CachedUserAttributes(
                attributeMap
                        .get("ksso.scim.id")
                        .getOrElseThrow(()-> new UserMissingAttributesException("User " + userName + " has no " + "ksso.scim.id")),
                attributeMap.get("ksso.scim.extId"),
                attributeMap
                        .get("ksso.scim.created")
                        .map(Long::valueOf)
                        .map(Date::new)
                        .getOrElseThrow(() -> new UserMissingAttributesException("User " + userName + " has no created timestamp")),
                attributeMap
                        .get("ksso.scim.lastModified")
                        .map(Long::valueOf)
                        .map(Date::new)
                        .getOrElseThrow(() -> new UserMissingAttributesException("User " + userName + " has no updated timestamp")),
                cachedDate,
                attributeMap.get("ksso.scim.ue.managerId"),
                attributeMap.get("ksso.scim.userType")
        );
    }

    private UserDTO(String atlassianUserExternalId,
                    String userName,
                    String firstName,
                    String lastName,
                    String displayName,
                    String email,
                    boolean active,
                    CachedUserAttributes cachedUserAttributes) {
        this.atlassianUserExternalId = atlassianUserExternalId;
        this.userName = userName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.displayName = displayName;
        this.email = email;
        this.active = active;
        this.cachedUserAttributes = cachedUserAttributes;
    }

    /**
     * The caller supplies the attribute map separately from the user; `cachedDate` records when
     * this snapshot was taken.
     */
    static public UserDTO create(TimestampedUser user, Map<String, String> attributeMap, Date cachedDate) throws UserMissingAttributesException {
        return new UserDTO(user.getExternalId(), user.getName(), user.getFirstName(), user.getLastName(), user.getDisplayName(), user.getEmailAddress(), user.isActive(), attributeMap, cachedDate);
    }

    /**
     * No attribute parsing happens on this path, so the required-attribute checks of the other
     * constructor are not applied here.
     */
    static public UserDTO create(User user, CachedUserAttributes cachedUserAttributes) throws UserMissingAttributesException {
        return new UserDTO(user.getExternalId(), user.getName(), user.getFirstName(), user.getLastName(), user.getDisplayName(), user.getEmailAddress(), user.isActive(), cachedUserAttributes);
    }


    /**
     * Builds the map by asking the user for the value of each of its attribute keys, then goes
     * through the same parsing constructor as the `TimestampedUser` overload.
     */
    static public UserDTO create(UserWithAttributes userWithAttributes, Date cachedDate) throws UserMissingAttributesException {
        Map<String, String> attributeMap = List.ofAll(userWithAttributes.getKeys())
                .toMap(key -> key, key -> userWithAttributes.getValue(key));
        return new UserDTO(userWithAttributes.getExternalId(), userWithAttributes.getName(), userWithAttributes.getFirstName(),
                userWithAttributes.getLastName(), userWithAttributes.getDisplayName(), userWithAttributes.getEmailAddress(),
                userWithAttributes.isActive(), attributeMap, cachedDate);
    }


    /**
     * The user name is the only field that can change after construction; the other getters always
     * return the values captured at creation.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getName() {
        return userName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return email;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Only the name, display name, email and active flag are printed; the external id, first and
     * last names and cached attributes are left out.
     */
    @Override
    public String toString() {
        return "UserDTO{" +
                "userName='" + userName + '\'' +
                ", displayName='" + displayName + '\'' +
                ", email='" + email + '\'' +
                ", active=" + active +
                '}';
    }

    public CachedUserAttributes getCachedUserAttributes() {
        return cachedUserAttributes;
    }

    public String getAtlassianUserExternalId() {
        return atlassianUserExternalId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
