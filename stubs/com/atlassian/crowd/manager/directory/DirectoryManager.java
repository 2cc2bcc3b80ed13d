// Stand-in for the host's Crowd directory API: the directory operations the plug-in calls.
// The throws clauses are those the plug-in's callers are written against.
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidCredentialException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.InvalidMembershipException;
import com.atlassian.crowd.exception.InvalidUserException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.NestedGroupsNotSupportedException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.ReadOnlyGroupException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Crowd's own DirectoryManager declares many more operations, such as authenticating users and
 * looking up directories; this stub has none of them, so code written against it can only use the
 * methods below.
 */
public interface DirectoryManager {

    // users

    User findUserByExternalId(long directoryId, String externalId)
            throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    UserWithAttributes findUserWithAttributesByExternalId(long directoryId, String externalId)
            throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    UserWithAttributes findUserWithAttributesByName(long directoryId, String userName)
            throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    /** Memberships follow the user. */
    User renameUser(long directoryId, String oldUserName, String newUserName)
            throws DirectoryNotFoundException, UserNotFoundException, InvalidUserException,
            DirectoryPermissionException, OperationFailedException, UserAlreadyExistsException;

    /** Replaces the values of the given keys; other keys are kept. */
    void storeUserAttributes(long directoryId, String userName, Map<String, Set<String>> attributes)
            throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException,
            OperationFailedException;

    void removeUserAttributes(long directoryId, String userName, String attributeName)
            throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException,
            OperationFailedException;

    /** Updates names, email and active of the user named by the template; not its attributes. */
    User updateUser(long directoryId, UserTemplateWithAttributes user)
            throws DirectoryNotFoundException, UserNotFoundException, InvalidUserException,
            DirectoryPermissionException, OperationFailedException;

    UserWithAttributes addUser(long directoryId, UserTemplateWithAttributes user, PasswordCredential credential)
            throws DirectoryNotFoundException, InvalidUserException, InvalidCredentialException,
            DirectoryPermissionException, OperationFailedException, UserAlreadyExistsException;

    void removeUser(long directoryId, String userName)
            throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException,
            OperationFailedException;

    // groups

    Group addGroup(long directoryId, GroupTemplate group)
            throws DirectoryNotFoundException, InvalidGroupException, DirectoryPermissionException,
            OperationFailedException;

    Group findGroupByName(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException, OperationFailedException;

    GroupWithAttributes findGroupWithAttributesByName(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException, OperationFailedException;

    /** Replaces the values of the given keys; other keys are kept. */
    void storeGroupAttributes(long directoryId, String groupName, Map<String, Set<String>> attributes)
            throws DirectoryNotFoundException, GroupNotFoundException, DirectoryPermissionException,
            OperationFailedException;

    /** Attributes and memberships (both directions) follow the group. */
    Group renameGroup(long directoryId, String oldGroupName, String newGroupName)
            throws DirectoryNotFoundException, GroupNotFoundException, InvalidGroupException,
            DirectoryPermissionException, OperationFailedException;

    void removeGroup(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException, DirectoryPermissionException,
            OperationFailedException;

    // memberships

    void addUserToGroup(long directoryId, String userName, String groupName)
            throws DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            DirectoryPermissionException, OperationFailedException, ReadOnlyGroupException,
            MembershipAlreadyExistsException;

    /** Users already in the group are skipped. */
    void addAllUsersToGroup(long directoryId, Collection<String> userNames, String groupName)
            throws DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            DirectoryPermissionException, OperationFailedException, ReadOnlyGroupException;

    void removeUserFromGroup(long directoryId, String userName, String groupName)
            throws DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            DirectoryPermissionException, OperationFailedException, ReadOnlyGroupException,
            MembershipNotFoundException;

    void addGroupToGroup(long directoryId, String childGroup, String parentGroup)
            throws DirectoryNotFoundException, GroupNotFoundException, DirectoryPermissionException,
            OperationFailedException, ReadOnlyGroupException, InvalidMembershipException,
            NestedGroupsNotSupportedException, MembershipAlreadyExistsException;

    void removeGroupFromGroup(long directoryId, String childGroup, String parentGroup)
            throws DirectoryNotFoundException, GroupNotFoundException, DirectoryPermissionException,
            OperationFailedException, ReadOnlyGroupException, InvalidMembershipException,
            MembershipNotFoundException;

    // searches

    <T> List<T> searchDirectGroupRelationships(long directoryId, MembershipQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException;

    <T> List<T> searchUsers(long directoryId, EntityQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException;

    <T> List<T> searchGroups(long directoryId, EntityQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException;
}
