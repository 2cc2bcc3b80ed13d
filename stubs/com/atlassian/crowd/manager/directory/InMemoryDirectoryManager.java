// Stand-in for the host's Crowd directory API: one in-memory directory with users, groups, their
// multi-valued attributes and direct memberships (user in group, group in group).
//
// Names of users and groups are looked up ignoring case and kept as given. Searches evaluate the
// restrictions: a name term key (UserTermKeys.USERNAME, GroupTermKeys.NAME) matches the name
// ignoring case; any other property is an attribute key and matches, case-sensitively, when one of
// the attribute's values matches (an entity without the attribute never matches). Results are in
// name order. Returned users and groups are copies. Nothing here fails as a broken or read-only
// directory would: each method throws only the exceptions named in its own throws clause.
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.group.InternalDirectoryGroup;
import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class InMemoryDirectoryManager implements DirectoryManager {
    private final long directoryId;
    /** Keyed by the lower-cased name. */
    private final Map<String, UserEntry> users = new TreeMap<>();
    private final Map<String, GroupEntry> groups = new TreeMap<>();

    /** An empty directory with this id; calls with any other directory id fail. */
    public InMemoryDirectoryManager(long directoryId) {
        this.directoryId = directoryId;
    }

    // users

    @Override
    public synchronized User findUserByExternalId(long directoryId, String externalId)
            throws DirectoryNotFoundException, UserNotFoundException {
        checkDirectory(directoryId);
        return userByExternalId(externalId).snapshot();
    }

    @Override
    public synchronized UserWithAttributes findUserWithAttributesByExternalId(long directoryId, String externalId)
            throws DirectoryNotFoundException, UserNotFoundException {
        checkDirectory(directoryId);
        return userByExternalId(externalId).snapshot();
    }

    @Override
    public synchronized UserWithAttributes findUserWithAttributesByName(long directoryId, String userName)
            throws DirectoryNotFoundException, UserNotFoundException {
        checkDirectory(directoryId);
        return user(userName).snapshot();
    }

    @Override
    public synchronized User renameUser(long directoryId, String oldUserName, String newUserName)
            throws DirectoryNotFoundException, UserNotFoundException, UserAlreadyExistsException {
        checkDirectory(directoryId);
        UserEntry user = user(oldUserName);
        UserEntry holder = users.get(key(newUserName));
        if (holder != null && holder != user) {
            throw new UserAlreadyExistsException(newUserName);
        }
        users.remove(key(user.name));
        user.name = newUserName;
        users.put(key(newUserName), user);
        return user.snapshot();
    }

    @Override
    public synchronized void storeUserAttributes(long directoryId, String userName,
                                                 Map<String, Set<String>> attributes)
            throws DirectoryNotFoundException, UserNotFoundException {
        checkDirectory(directoryId);
        storeAttributes(user(userName).attributes, attributes);
    }

    @Override
    public synchronized void removeUserAttributes(long directoryId, String userName, String attributeName)
            throws DirectoryNotFoundException, UserNotFoundException {
        checkDirectory(directoryId);
        user(userName).attributes.remove(attributeName);
    }

    @Override
    public synchronized User updateUser(long directoryId, UserTemplateWithAttributes template)
            throws DirectoryNotFoundException, UserNotFoundException {
        checkDirectory(directoryId);
        UserEntry user = user(template.getName());
        user.setFields(template);
        return user.snapshot();
    }

    @Override
    public synchronized UserWithAttributes addUser(long directoryId, UserTemplateWithAttributes template,
                                                   PasswordCredential credential)
            throws DirectoryNotFoundException, UserAlreadyExistsException {
        // The credential argument is ignored and nothing is stored with the user, whereas Crowd
        // keeps the given credential as the new user's password.
        checkDirectory(directoryId);
        if (users.containsKey(key(template.getName()))) {
            throw new UserAlreadyExistsException(template.getName());
        }
        UserEntry user = new UserEntry(template.getName());
        user.setFields(template);
        storeAttributes(user.attributes, template.getAttributes());
        users.put(key(user.name), user);
        return user.snapshot();
    }

    @Override
    public synchronized void removeUser(long directoryId, String userName)
            throws DirectoryNotFoundException, UserNotFoundException {
        checkDirectory(directoryId);
        UserEntry user = user(userName);
        users.remove(key(user.name));
        groups.values().forEach(group -> group.userMembers.remove(user));
    }

    // groups

    @Override
    public synchronized Group addGroup(long directoryId, GroupTemplate template)
            throws DirectoryNotFoundException, InvalidGroupException {
        checkDirectory(directoryId);
        if (groups.containsKey(key(template.getName()))) {
            throw new InvalidGroupException("Group " + template.getName() + " already exists");
        }
        GroupEntry group = new GroupEntry(template.getName());
        groups.put(key(group.name), group);
        return group.snapshot();
    }

    @Override
    public synchronized Group findGroupByName(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException {
        checkDirectory(directoryId);
        return group(groupName).snapshot();
    }

    @Override
    public synchronized GroupWithAttributes findGroupWithAttributesByName(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException {
        checkDirectory(directoryId);
        return group(groupName).snapshot();
    }

    @Override
    public synchronized void storeGroupAttributes(long directoryId, String groupName,
                                                  Map<String, Set<String>> attributes)
            throws DirectoryNotFoundException, GroupNotFoundException {
        checkDirectory(directoryId);
        storeAttributes(group(groupName).attributes, attributes);
    }

    @Override
    public synchronized Group renameGroup(long directoryId, String oldGroupName, String newGroupName)
            throws DirectoryNotFoundException, GroupNotFoundException, InvalidGroupException {
        checkDirectory(directoryId);
        GroupEntry group = group(oldGroupName);
        GroupEntry holder = groups.get(key(newGroupName));
        if (holder != null && holder != group) {
            throw new InvalidGroupException("Group " + newGroupName + " already exists");
        }
        groups.remove(key(group.name));
        group.name = newGroupName;
        groups.put(key(newGroupName), group);
        return group.snapshot();
    }

    @Override
    public synchronized void removeGroup(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException {
        checkDirectory(directoryId);
        GroupEntry group = group(groupName);
        groups.remove(key(group.name));
        groups.values().forEach(parent -> parent.groupMembers.remove(group));
    }

    // memberships

    @Override
    public synchronized void addUserToGroup(long directoryId, String userName, String groupName)
            throws DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            MembershipAlreadyExistsException {
        checkDirectory(directoryId);
        UserEntry user = user(userName);
        GroupEntry group = group(groupName);
        if (!group.userMembers.add(user)) {
            throw new MembershipAlreadyExistsException(user.name, group.name);
        }
    }

    /** Every user is looked up before any is added, so an unknown user changes nothing. */
    @Override
    public synchronized void addAllUsersToGroup(long directoryId, Collection<String> userNames, String groupName)
            throws DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException {
        checkDirectory(directoryId);
        GroupEntry group = group(groupName);
        List<UserEntry> toAdd = new ArrayList<>();
        for (String userName : userNames) {
            toAdd.add(user(userName));
        }
        group.userMembers.addAll(toAdd);
    }

    @Override
    public synchronized void removeUserFromGroup(long directoryId, String userName, String groupName)
            throws DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            MembershipNotFoundException {
        checkDirectory(directoryId);
        UserEntry user = user(userName);
        GroupEntry group = group(groupName);
        if (!group.userMembers.remove(user)) {
            throw new MembershipNotFoundException(user.name, group.name);
        }
    }

    @Override
    public synchronized void addGroupToGroup(long directoryId, String childGroup, String parentGroup)
            throws DirectoryNotFoundException, GroupNotFoundException, MembershipAlreadyExistsException {
        // No check is made that the child differs from the parent or that nested groups are
        // supported, so a group can be added as a member of itself here; Crowd's directory manager
        // rejects that with InvalidMembershipException.
        checkDirectory(directoryId);
        GroupEntry child = group(childGroup);
        GroupEntry parent = group(parentGroup);
        if (!parent.groupMembers.add(child)) {
            throw new MembershipAlreadyExistsException(child.name, parent.name);
        }
    }

    @Override
    public synchronized void removeGroupFromGroup(long directoryId, String childGroup, String parentGroup)
            throws DirectoryNotFoundException, GroupNotFoundException, MembershipNotFoundException {
        checkDirectory(directoryId);
        GroupEntry child = group(childGroup);
        GroupEntry parent = group(parentGroup);
        if (!parent.groupMembers.remove(child)) {
            throw new MembershipNotFoundException(child.name, parent.name);
        }
    }

    // searches

    /**
     * childrenOf(group) named g: the direct user members or the direct child groups of g.
     * parentsOf(user or group) named n: the groups n is a direct member of. An unknown name gives
     * an empty list. The query's restriction applies to the entities returned.
     */
    @Override
    public synchronized <T> List<T> searchDirectGroupRelationships(long directoryId, MembershipQuery<T> query)
            throws DirectoryNotFoundException {
        checkDirectory(directoryId);
        boolean returnUsers = query.getEntityToReturn() == EntityDescriptor.user();
        boolean matchUser = query.getEntityToMatch() == EntityDescriptor.user();
        String nameToMatch = query.getEntityNameToMatch();
        Collection<? extends Entry> related;
        if (query.isFindChildren()) {
            GroupEntry group = matchUser ? null : groups.get(key(nameToMatch));
            if (group == null) {
                related = List.of();
            } else {
                related = returnUsers ? group.userMembers : group.groupMembers;
            }
        } else if (returnUsers) {
            related = List.of(); // only groups have members
        } else {
            Entry member = matchUser ? users.get(key(nameToMatch)) : groups.get(key(nameToMatch));
            related = groups.values().stream()
                    .filter(group -> group.userMembers.contains(member) || group.groupMembers.contains(member))
                    .collect(Collectors.toList());
        }
        return select(related, query.getSearchRestriction(), returnUsers ? UserTermKeys.USERNAME.getPropertyName()
                : GroupTermKeys.NAME.getPropertyName(), query.getStartIndex(), query.getMaxResults(), query.getReturnType());
    }

    @Override
    public synchronized <T> List<T> searchUsers(long directoryId, EntityQuery<T> query)
            throws DirectoryNotFoundException {
        checkDirectory(directoryId);
        return select(users.values(), query.getSearchRestriction(), UserTermKeys.USERNAME.getPropertyName(),
                query.getStartIndex(), query.getMaxResults(), query.getReturnType());
    }

    @Override
    public synchronized <T> List<T> searchGroups(long directoryId, EntityQuery<T> query)
            throws DirectoryNotFoundException {
        checkDirectory(directoryId);
        return select(groups.values(), query.getSearchRestriction(), GroupTermKeys.NAME.getPropertyName(),
                query.getStartIndex(), query.getMaxResults(), query.getReturnType());
    }

    /**
     * The matching entries in name order, from startIndex on, at most maxResults of them (-1: all),
     * as names when returnType is String and as copies of the users or groups otherwise.
     */
    private <T> List<T> select(Collection<? extends Entry> candidates, SearchRestriction restriction,
                               String nameKey, int startIndex, int maxResults, Class<T> returnType) {
        Stream<? extends Entry> matching = candidates.stream()
                .filter(entry -> matches(entry, restriction, nameKey))
                .sorted(Comparator.comparing((Entry entry) -> key(entry.name)))
                .skip(Math.max(0, startIndex));
        if (maxResults >= 0) {
            matching = matching.limit(maxResults);
        }
        return matching
                .map(entry -> returnType.cast(returnType == String.class ? entry.name : entry.snapshot()))
                .collect(Collectors.toList());
    }

    private static boolean matches(Entry entry, SearchRestriction restriction, String nameKey) {
        if (restriction == null) {
            return true;
        }
        if (restriction instanceof PropertyRestriction<?> property) {
            String propertyName = property.getProperty().getPropertyName();
            String wanted = String.valueOf(property.getValue());
            if (propertyName.equals(nameKey)) {
                return matches(property.getMatchMode(), key(entry.name), key(wanted));
            }
            return entry.attributes.getOrDefault(propertyName, Set.of()).stream()
                    .anyMatch(value -> matches(property.getMatchMode(), value, wanted));
        }
        if (restriction instanceof BooleanRestriction combined) {
            Stream<SearchRestriction> parts = combined.getRestrictions().stream();
            return combined.getBooleanLogic() == BooleanRestriction.BooleanLogic.AND
                    ? parts.allMatch(part -> matches(entry, part, nameKey))
                    : parts.anyMatch(part -> matches(entry, part, nameKey));
        }
        throw new IllegalArgumentException("Unknown restriction: " + restriction);
    }

    private static boolean matches(PropertyRestriction.MatchMode mode, String value, String wanted) {
        return mode == PropertyRestriction.MatchMode.EXACTLY_MATCHES ? value.equals(wanted) : value.startsWith(wanted);
    }

    // lookups and helpers

    private void checkDirectory(long directoryId) throws DirectoryNotFoundException {
        if (directoryId != this.directoryId) {
            throw new DirectoryNotFoundException(directoryId);
        }
    }

    private UserEntry user(String userName) throws UserNotFoundException {
        UserEntry user = userName == null ? null : users.get(key(userName));
        if (user == null) {
            throw new UserNotFoundException(userName);
        }
        return user;
    }

    private UserEntry userByExternalId(String externalId) throws UserNotFoundException {
        return users.values().stream()
                .filter(user -> user.externalId.equals(externalId))
                .findFirst()
                .orElseThrow(() -> UserNotFoundException.forExternalId(externalId));
    }

    private GroupEntry group(String groupName) throws GroupNotFoundException {
        GroupEntry group = groupName == null ? null : groups.get(key(groupName));
        if (group == null) {
            throw new GroupNotFoundException(groupName);
        }
        return group;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /** Replaces the values of each given key; a key given no (non-null) value is removed. */
    private static void storeAttributes(Map<String, Set<String>> stored, Map<String, Set<String>> given) {
        given.forEach((attributeKey, values) -> {
            Set<String> copy = values == null ? new LinkedHashSet<>()
                    : values.stream().filter(Objects::nonNull).collect(Collectors.toCollection(LinkedHashSet::new));
            if (copy.isEmpty()) {
                stored.remove(attributeKey);
            } else {
                stored.put(attributeKey, copy);
            }
        });
    }

    private static Map<String, Set<String>> copyOf(Map<String, Set<String>> attributes) {
        Map<String, Set<String>> copy = new HashMap<>();
        attributes.forEach((attributeKey, values) ->
                copy.put(attributeKey, Collections.unmodifiableSet(new LinkedHashSet<>(values))));
        return Collections.unmodifiableMap(copy);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    // stored state: entries are compared by identity, so memberships follow renames

    private abstract static class Entry {
        String name;
        /** Every key has at least one value. */
        final Map<String, Set<String>> attributes = new HashMap<>();

        Entry(String name) {
            this.name = name;
        }

        abstract Object snapshot();
    }

    private final class UserEntry extends Entry {
        final String externalId = UUID.randomUUID().toString();
        String firstName = "";
        String lastName = "";
        String displayName = "";
        String emailAddress = "";
        boolean active;

        UserEntry(String name) {
            super(name);
        }

        void setFields(UserTemplateWithAttributes template) {
            firstName = orEmpty(template.getFirstName());
            lastName = orEmpty(template.getLastName());
            displayName = orEmpty(template.getDisplayName());
            emailAddress = orEmpty(template.getEmailAddress());
            active = template.isActive();
        }

        @Override
        StoredUser snapshot() {
            return new StoredUser(this);
        }
    }

    private final class GroupEntry extends Entry {
        final Set<UserEntry> userMembers = new LinkedHashSet<>();
        final Set<GroupEntry> groupMembers = new LinkedHashSet<>();

        GroupEntry(String name) {
            super(name);
        }

        @Override
        StoredGroup snapshot() {
            return new StoredGroup(this);
        }
    }

    // what callers get: copies

    private abstract class StoredEntity {
        private final String name;
        private final Map<String, Set<String>> attributes;

        StoredEntity(Entry entry) {
            this.name = entry.name;
            this.attributes = copyOf(entry.attributes);
        }

        public String getName() {
            return name;
        }

        public Set<String> getKeys() {
            return attributes.keySet();
        }

        public String getValue(String attributeKey) {
            Set<String> values = attributes.get(attributeKey);
            return values == null ? null : values.iterator().next();
        }
    }

    private final class StoredUser extends StoredEntity implements UserWithAttributes, TimestampedUser {
        private final String externalId;
        private final String firstName;
        private final String lastName;
        private final String displayName;
        private final String emailAddress;
        private final boolean active;

        StoredUser(UserEntry user) {
            super(user);
            this.externalId = user.externalId;
            this.firstName = user.firstName;
            this.lastName = user.lastName;
            this.displayName = user.displayName;
            this.emailAddress = user.emailAddress;
            this.active = user.active;
        }

        @Override
        public String getExternalId() {
            return externalId;
        }

        @Override
        public String getFirstName() {
            return firstName;
        }

        @Override
        public String getLastName() {
            return lastName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String getEmailAddress() {
            return emailAddress;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public String toString() {
            return "User{name='" + getName() + "', externalId=" + externalId + "}";
        }
    }

    private final class StoredGroup extends StoredEntity implements InternalDirectoryGroup, GroupWithAttributes {
        StoredGroup(GroupEntry group) {
            super(group);
        }
    }
}
