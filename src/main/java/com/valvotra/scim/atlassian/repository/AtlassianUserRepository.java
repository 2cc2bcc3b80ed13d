/*
 * Maps SCIM user and group operations onto one Crowd-style directory, using DirectoryManager for
 * writes and the host app's search calls for lookups. SCIM ids, external ids and timestamps live
 * as ksso.scim.* attributes on users and groups, and lookups by SCIM id query those attributes.
 * Public methods mostly do their directory work inside txTemplate.execute and convert results
 * through toUserDTO/toGroupDTO into ScimUser/ScimGroup. A shared UserAttributesCache holds
 * per-user SCIM attributes keyed by the directory external id, plus SCIM-id-to-username and
 * IdP-external-id-to-directory-external-id lookups. readAllUsersIntoCache fills that cache, and
 * write paths put or evict entries in it.
 */
package com.valvotra.scim.atlassian.repository;

import com.atlassian.cache.CacheManager;
import com.atlassian.crowd.embedded.api.Directory;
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
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.DirectoryEntity;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.group.InternalDirectoryGroup;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.entity.restriction.PropertyUtils;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.valvotra.scim.ScimResource;
import com.valvotra.scim.SearchResult;
import com.valvotra.scim.atlassian.ScimMembershipDiff;
import com.valvotra.scim.atlassian.hostapp.BitbucketScimHostApp;
import com.valvotra.scim.atlassian.hostapp.ConfluenceScimHostApp;
import com.valvotra.scim.atlassian.hostapp.ScimHostApp;
import com.valvotra.scim.atlassian.hostapp.ScimJiraHostApp;
import com.valvotra.scim.schema.requests.CreateGroupRequest;
import com.valvotra.scim.schema.requests.CreateUserRequest;
import com.valvotra.scim.schema.requests.MembershipRequest;
import com.valvotra.scim.schema.requests.ReplaceGroupRequest;
import com.valvotra.scim.schema.requests.ReplaceUserRequest;
import com.valvotra.scim.schema.requests.SearchRequest;
import com.valvotra.scim.schema.vo.ScimCommonAttr;
import com.valvotra.scim.schema.vo.ScimGroup;
import com.valvotra.scim.schema.vo.ScimGroupMember;
import com.valvotra.scim.schema.vo.ScimName;
import com.valvotra.scim.schema.vo.ScimUser;
import com.valvotra.scim.schema.vo.ScimUserEnterpriseAttrs;
import com.valvotra.scim.schema.vo.ScimUserGroup;
import com.valvotra.scim.spi.SpiError;

import io.vavr.Tuple;
import io.vavr.Tuple1;
import io.vavr.Tuple2;
import io.vavr.collection.List;
import io.vavr.collection.Map;
import io.vavr.collection.Seq;
import io.vavr.control.Either;
import io.vavr.control.Option;

import java.io.File;
import java.security.Principal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Groups that lack a ksso.scim.id attribute are treated as not managed here: toGroupDTO drops
 * them, so they never appear in search results, memberships or nested members.
 */
public class AtlassianUserRepository {
    private static final Logger log = LoggerFactory.getLogger(AtlassianUserRepository.class);
    /**
     * Attributes that toUserTemplate only sets when the request carries them. replaceUser removes
     * each of these before storing the new template, so a manager id dropped from a request does
     * not stay on the user.
     */
    private final static List<String> OPTIONAL_USER_KEYS = List.of("ksso.scim.ue.managerId");
    private final TransactionTemplate txTemplate;
    private final ScimHostApp scimHostApp;
    private final DirectoryManager directoryManager;
    private final Directory directory;
    /**
     * When true, createUser first tries to link the request to an existing directory user, found
     * by IdP external id or by username, instead of always adding a new one.
     */
    private final Boolean linkUsersOnCreate;
    /**
     * Shared by every read and write path. Attribute entries are keyed by the directory
     * (Atlassian) external id, not by the SCIM id.
     */
    private UserAttributesCache userAttributesCache;


    public AtlassianUserRepository(TransactionTemplate txTemplate,
                                   Directory directory,
                                   ScimHostApp scimHostApp,
                                   String tenantId,
                                   CacheManager cacheManager,
                                   File cacheFile,
                                   final Boolean linkUsersOnCreate) {
        // Builds the attribute cache from the tenant id, cache manager and cache file, then
        // delegates to the protected constructor, which accepts an already built cache.
        this(txTemplate, directory, scimHostApp, tenantId, cacheFile, linkUsersOnCreate, new UserAttributesCache(tenantId, cacheManager, cacheFile));
    }

    protected AtlassianUserRepository(TransactionTemplate txTemplate,
                                      Directory directory,
                                      ScimHostApp scimHostApp,
                                      String tenantId,
                                      File cacheFile,
                                      final Boolean linkUsersOnCreate, UserAttributesCache userAttributesCache) {
        this.txTemplate = txTemplate;
        // The directory manager is taken from the host app rather than passed in, so it always
        // belongs to the same host app that serves the searches.
        this.directoryManager = scimHostApp.getDirectoryManager();
        this.directory = directory;
        this.scimHostApp = scimHostApp;
        this.userAttributesCache = userAttributesCache;
        this.linkUsersOnCreate = linkUsersOnCreate;
    }

    /**
     * Fills the cache either from the cache file or from a full directory scan. When useCacheFile
     * is set and readCacheFile returns true, the scan is skipped entirely. Otherwise every user is
     * mapped through toUserDTO, which itself stores the user's attributes in the cache. The method
     * then records the SCIM-id-to-username and SCIM-external-id-to-directory-external-id lookups,
     * evicts stale entries and, if asked, writes the file.
     */
    public void readAllUsersIntoCache(boolean useCacheFile) {
        boolean cacheAlreadyReadFromFile = false;
        if (useCacheFile) {
            cacheAlreadyReadFromFile = userAttributesCache.readCacheFile();
        }
        if (!cacheAlreadyReadFromFile) {
            // The key snapshot is taken before the scan. Each user seen removes its external id
            // from it, so whatever is left afterwards has no matching user. Example: keys {a, b,
            // c} and users with external ids a and c leave b to be removed at the loop below.
            ArrayList<String> irrelevantCacheKeys = userAttributesCache.getKeys();
            try {
                List<User> list = List.ofAll(
                        scimHostApp.searchUsers(
                                directory.getId(),
                                QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                                        .startingAt(0)
                                        .returningAtMost(EntityQuery.ALL_RESULTS)
                        )
                );
                log.debug("Getting all users from cache, found: " + list.length());
                for (User user: list) {
                    try {
                        UserDTO userDTO = toUserDTO(user);
                        // toUserDTO either returns the cached attributes or loads them from the
                        // directory and caches them. The null checks keep a user without cached
                        // attributes from reaching the lookup puts.
                        if (Objects.nonNull(userDTO) && Objects.nonNull(userDTO.getCachedUserAttributes())) {
                            userAttributesCache.putUsername(userDTO.getCachedUserAttributes().getScimId(), user.getName());
                            // The SCIM external id is optional. Without it, only the username
                            // lookup is recorded and the directory external id is not mapped back.
                            userDTO.getCachedUserAttributes().getScimExtId().peek( scimExtId -> {
                                userAttributesCache.putExternalId(scimExtId, user.getExternalId());
                            }).onEmpty(() -> log.debug("readAllUsersIntoCache, failed to put external ID. Missing scimExtId for user {}", userDTO.getName()));
                        }
                        // Only reached when toUserDTO did not throw. A user whose attributes are
                        // missing therefore keeps its key in the stale list, and that entry is
                        // evicted below.
                        irrelevantCacheKeys.remove(user.getExternalId());
                    } catch (UserMissingAttributesException e) {
                        log.warn("Reading failed due to missing UserAttributes of user: " + user.getName());
                    }
                }
            } catch (OperationFailedException|DirectoryNotFoundException e) {
                log.debug("Problem getting users from cache", e);
            }
            // remove any cache element that no longer belongs to a user in the directory
            for(String irrelevantCacheElement : irrelevantCacheKeys) {
                userAttributesCache.removeById(irrelevantCacheElement);
            }
            if (useCacheFile) {
                userAttributesCache.writeCacheFile();
            }
        } else {
            log.debug("Cache is already read from file by another node");
        }
    }

    public void considerCacheFileWrite() {
        // Evicts the entries that the cache selects as old, then reloads each user. Because the
        // entry was just removed, toUserDTO misses the cache and reads the attributes from the
        // directory again, which puts a fresh entry. If the user no longer exists, the exception
        // is only logged and the entry stays evicted.
        Set<String> oldestElements = userAttributesCache.findOnePercentOldestInCacheOlderThan24Hours();
        for(String atlassianUserExternalId : oldestElements) {
            userAttributesCache.removeById(atlassianUserExternalId);
            try {
                toUserDTO(directoryManager.findUserByExternalId(directory.getId(), atlassianUserExternalId));
            } catch (DirectoryNotFoundException | UserNotFoundException | OperationFailedException | UserMissingAttributesException e) {
                log.debug("Problem refreshing user in cache", e);
            }
        }
        // The cache decides whether the file is written at this point. This method only refreshes
        // entries beforehand.
        userAttributesCache.considerCacheFileWrite();
    }

    public void clearUserAttributeCache() {
        userAttributesCache.clearUserAttributeCache();
    }

    public void invalidateUserAttributeCache(String atlassianUserExternalId) {
        userAttributesCache.invalidateUserAttributeCache(atlassianUserExternalId);
    }

    /**
     * Needs the user's SCIM id to drop the SCIM-id-to-username entry. It takes the id from cached
     * attributes when present, and otherwise loads the user by external id. That load also puts
     * the user's attributes into the cache as a side effect of toUserDTO.
     */
    public void invalidateUserScimIdToUsernameCache(String atlassianUserExternalId) {
        CachedUserAttributes byAtlassianUserExternalId = userAttributesCache.getByAtlassianUserExternalId(atlassianUserExternalId);
        if (byAtlassianUserExternalId != null) {
            String scimId = byAtlassianUserExternalId.getScimId();
            if (scimId != null) {
                log.debug("Invalidating userScimIdToUsernameCache for scimId: " + scimId);
                userAttributesCache.invalidateUserScimIdToUsernameCache(scimId);
            }
        } else {
            try {
                UserDTO userDTO = toUserDTO(directoryManager.findUserByExternalId(directory.getId(), atlassianUserExternalId));
                String scimId = userDTO.getCachedUserAttributes().getScimId();
                userAttributesCache.invalidateUserScimIdToUsernameCache(scimId);
            } catch (DirectoryNotFoundException | UserNotFoundException | OperationFailedException | UserMissingAttributesException e) {
                log.debug("Problem invalidating user in cache", e);
            }
        }
    }

    /**
     * Runs the SCIM search through ScimDirectorySearch inside one transaction. Each directory user
     * becomes a UserDTO, and users whose attributes are missing are dropped with a warning. Each
     * remaining user then gets its group memberships via findScimUserGroups, one membership query
     * per user.
     */
    public SearchResult<ScimUser> searchUsers(SearchRequest req) {
        return txTemplate.execute(() -> {
            try {
                ScimDirectorySearch search = new ScimDirectorySearch(directoryManager, directory, scimHostApp);
                SearchResult<User> users = search.searchUsers(req);
                List<ScimUser> scimUsers = users
                        .getResults()
                        .map(user -> {
                            try {
                                return toUserDTO(user);
                            } catch (UserMissingAttributesException e) {
                                log.warn("Mapping of userRelationship failed due to missing UserAttributes: " + user);
                                return null;
                            }
                        })
                        .filter(Objects::nonNull)
                        .map(user -> Tuple.of(user, findScimUserGroups(user.getName())))
                        .map(t -> toScimUser(t._1, t._2))
                        .toList();

                // Start index and total come from the directory search itself. The total can
                // therefore exceed the number of returned users when some were dropped for missing
                // attributes.
                return new SearchResult<>(scimUsers, users.getStartIndex(), users.getTotalResults());
            } catch (DirectoryNotFoundException | OperationFailedException e) {
                // Checked directory exceptions become RuntimeException here, so any failure
                // propagates out of txTemplate.execute.
                throw new RuntimeException("Exception searching users", e);
            }
        });
    }

    /**
     * Keeps only the group names but preserves the paging values of the directory search.
     */
    public static SearchResult<String> getGroupNames(SearchResult<Group> groups) {
        final List<String> groupNames = groups.getResults().map(DirectoryEntity::getName).toList();
        return new SearchResult<>(groupNames, groups.getStartIndex(), groups.getTotalResults());
    }

    /**
     * Works in two phases. Inside the transaction it searches groups, turns each into a GroupDTO
     * (groups without ksso.scim.id drop out) and collects nested child groups as members. After
     * execute returns, it fetches each group's direct user members and appends them after the
     * group members.
     */
    public SearchResult<ScimGroup> searchGroups(SearchRequest req) {
        Tuple2<SearchResult<String>, List<Tuple2<GroupDTO, List<ScimGroupMember>>>> groupSearchTransactionResult = txTemplate.execute(() -> {
            try {
                ScimDirectorySearch search = new ScimDirectorySearch(directoryManager, directory, scimHostApp);
                SearchResult<Group> groupSearchResult = search.searchGroups(req);
                List<Tuple2<GroupDTO, List<ScimGroupMember>>> groupMembershipsMapped = groupSearchResult.getResults()
                        .map(group -> toGroupDTO(group.getName()))
                        .flatMap(Function.identity())
                        .map(g -> {
                            String groupName = g.getName();
                            List<ScimGroupMember> nestedGroupMembers = findGroupToGroupRelationships(groupName)
                                    .map(this::toGroupDTO)
                                    .flatMap(Function.identity())
                                    .map(this::toScimGroupMember);
                            return Tuple.of(g, nestedGroupMembers);
                        });

                // The names are carried only for the paging values read at the end of the method.
                // The groups themselves travel in the second tuple element.
                return new Tuple2<>(getGroupNames(groupSearchResult), groupMembershipsMapped);
            } catch (DirectoryNotFoundException | OperationFailedException e) {
                throw new RuntimeException("Exception searching groups", e);
            }
        });

        List<Tuple2<GroupDTO, List<ScimGroupMember>>> groupRelationships = groupSearchTransactionResult._2;
        SearchResult<String> groups = groupSearchTransactionResult._1;
        List<ScimGroup> scimGroups = groupRelationships
                .map(g -> {
                    String groupName = g._1().getName();
                    List<ScimGroupMember> scimGroupMembers = g._2;
                    // This user-member lookup runs after the transaction has returned, one
                    // membership query per group, and users with missing attributes are skipped
                    // with a warning.
                    List<ScimGroupMember> userRelationships = findGroupToUserRelationships(groupName)
                            .map(user -> {
                                try {
                                    return toUserDTO(user);
                                } catch (UserMissingAttributesException e) {
                                    log.warn("Not sending user in search result due to missing UserAttributes: " + user);
                                    return null;
                                }
                            })
                            .filter(Objects::nonNull)
                            .map(this::toScimGroupMember);
                    return Tuple.of(g._1, scimGroupMembers.appendAll(userRelationships));
                })
                .map(t -> toScimGroup(t._1, t._2));

        return new SearchResult<>(scimGroups, groups.getStartIndex(), groups.getTotalResults());
    }

    /**
     * Follows the same two-phase shape as searchGroups for a single group. The result is empty
     * when no group has ksso.scim.id equal to gid, and also when the match lacks that attribute.
     */
    public Option<ScimGroup> getGroupById(String gid) {
        Tuple1<List<Tuple2<GroupDTO, List<ScimGroupMember>>>> groupSearchTransactionResult = txTemplate.execute(() -> {
            Option<String> groupNameById = findGroupNameById(gid);
            Option<Tuple2<GroupDTO, List<ScimGroupMember>>> groupMembershipsMapped = groupNameById
                    .map(this::toGroupDTO)
                    .flatMap(Function.identity())
                    .map(g -> {
                        String groupName = g.getName();
                        List<ScimGroupMember> nestedGroupMembers = findGroupToGroupRelationships(groupName)
                                .map(this::toGroupDTO)
                                .flatMap(Function.identity())
                                .map(this::toScimGroupMember);
                        return Tuple.of(g, nestedGroupMembers);
                    });

            // The Option becomes a list of zero or one element so the member mapping below can
            // share searchGroups' list-based steps.
            return new Tuple1<>(groupMembershipsMapped.toList());
        });

        List<Tuple2<GroupDTO, List<ScimGroupMember>>> groupRelationships = groupSearchTransactionResult._1;
        List<ScimGroup> scimGroups = groupRelationships.map(g -> {
                    String groupName = g._1().getName();
                    List<ScimGroupMember> scimGroupMembers = g._2;
                    List<ScimGroupMember> userRelationships = findGroupToUserRelationships(groupName)
                            .map(user -> {
                                try {
                                    return toUserDTO(user);
                                } catch (UserMissingAttributesException e) {
                                    log.warn("Not sending user in search result due to missing UserAttributes: " + user);
                                    return null;
                                }
                            })
                            .filter(Objects::nonNull)
                            .map(this::toScimGroupMember);
                    return Tuple.of(g._1, scimGroupMembers.appendAll(userRelationships));
                })
                .map(t -> toScimGroup(t._1, t._2));

        return scimGroups.peekOption();
    }

    /**
     * Runs in three steps. First, outside the transaction, it looks for an existing user to link
     * to. Then it builds a creation template if that lookup did not, and inside the transaction it
     * verifies the requested group ids and creates, renames or updates the user. Finally it adds
     * the user to the groups, refreshes the caches and returns the SCIM view.
     */
    public ScimUser createUser(CreateUserRequest req) throws AtlassianUserRepositoryException {
        long directoryId = directory.getId();
        String reqExternalId = req.getExternalId().getOrNull();
        String reqUsername = req.getUserName();

        UserDetails userDetails = lookupPossibleExistingUser(req, reqExternalId, directoryId, reqUsername);

        if (userDetails.getUserCreationTemplate() == null) {
            // A new user gets a random UUID as ksso.scim.id, and created and lastModified share
            // the same instant.
            String uid = UUID.randomUUID().toString();
            Date createdDate = new Date();
            userDetails.setUserCreationTemplate(toUserTemplate(req, directoryId, uid, createdDate, createdDate));
        }

        StopWatch sw = new StopWatch();
        return txTemplate.execute(() -> {
            try {
                // Verifying group ids comes before any user write. The first unknown gid stops the
                // whole request with MEMBERSHIP_UNKNOWN_GID, and no user has been added or changed
                // yet at that point.
                Either<String, Map<String, String>> groups = verifyGids(req.getGroups().map(m -> m.getValue()));
                if (groups.isLeft()) {
                    log.error("Cannot create user, no group with id: " + groups.getLeft());
                    throw new AtlassianUserRepositoryException(
                            SpiError.MEMBERSHIP_UNKNOWN_GID,
                            "Cannot create user, no group with id: " + groups.getLeft());
                }

                // This stopwatch start is what addUser's duration log measures. addUserToGroups
                // resets it for each group afterwards.
                sw.start();
                UserWithAttributes updatedUser = createRenameOrUpdateUser(userDetails, reqExternalId, directoryId, sw);

                addUserToGroups(groups, sw, directoryId, updatedUser);

                // The DTO is built from the user as written, so its cached attributes carry the
                // SCIM id and dates from the template or from the directory.
                UserDTO userDTO = UserDTO.create(updatedUser, new Date());
                updateCaches(updatedUser, userDTO);

                // Memberships are rebuilt from the verified group names by reading each group
                // again. Since the verified ids sit in a hash map, the order follows map iteration
                // and not the request's order.
                List<ScimUserGroup> memberships = groups.get().values()
                        .map(this::toGroupDTO)
                        .flatMap(Function.identity())
                        .map(group -> new ScimUserGroup(group.getId(), group.getName()))
                        .toList();

                return toScimUser(userDTO, memberships);
            } catch (UserAlreadyExistsException e) {
                throw new AtlassianUserRepositoryException(
                        SpiError.USER_ALREADY_EXISTS,
                        "User already exists: " + e.getUserName(), e);
            } catch (OperationFailedException | UserMissingAttributesException | DirectoryNotFoundException | ReadOnlyGroupException |
                     MembershipAlreadyExistsException | UserNotFoundException | InvalidUserException |
                     InvalidCredentialException | DirectoryPermissionException | GroupNotFoundException e) {
                throw new RuntimeException("Exception creating user", e);
            }
        });
    }

    /**
     * Records the attributes under the directory external id only when there is one. The
     * SCIM-id-to-username entry is written in every case. The IdP external id is mapped back only
     * when both ids exist.
     */
    private void updateCaches(final UserWithAttributes userWithAttributes, final UserDTO userDTO) {
        // update caches
        if (userWithAttributes.getExternalId() != null) {
            userAttributesCache.put(userWithAttributes.getExternalId(), userDTO.getCachedUserAttributes());
        }
        userAttributesCache.putUsername(userDTO.getCachedUserAttributes().getScimId(), userWithAttributes.getName());
        if (userWithAttributes.getExternalId() != null) {
            userDTO.getCachedUserAttributes().getScimExtId().peek( scimExtId -> {
                userAttributesCache.putExternalId(scimExtId, userWithAttributes.getExternalId());
            }).onEmpty(() -> log.debug("updateCaches, failed to put external ID. Missing scimExtId for user {}", userDTO.getName()));
        }
    }

    private void addUserToGroups(final Either<String, Map<String, String>> groups, final StopWatch sw, final long directoryId, final UserWithAttributes userWithAttributes) throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException, OperationFailedException, ReadOnlyGroupException, MembershipAlreadyExistsException {
        // Assumes groups is a Right; the caller returns early with an error on Left, so get()
        // cannot fail here. Values are group names, and each is added in its own call.
        for (String groupName : groups.get().values()) {
            sw.reset();
            sw.start();
            log.debug("addUserToGroup: " + groupName);
            directoryManager.addUserToGroup(directoryId, userWithAttributes.getName(), groupName);
            log.debug("addUserToGroup done, duration: {}ms", sw.getTime());
        }
    }

    /**
     * When a lookup user exists, the request is applied to that user instead of adding a new one.
     * The template gets the IdP external id and the user is renamed if the username differs. The
     * user fields are then updated and the template attributes stored. The template itself,
     * carrying the looked-up user's external id, becomes the result. Without a lookup user,
     * addUser creates the user without a password credential.
     */
    private UserWithAttributes createRenameOrUpdateUser(final UserDetails userDetails, final String reqExternalId, final long directoryId, final StopWatch sw) throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException, DirectoryPermissionException, InvalidUserException, UserAlreadyExistsException, InvalidCredentialException {
        UserWithAttributes userWithAttributes;
        String currentName;
        String newName;
        if (userDetails.getUserFromLookup() != null) {
            currentName = userDetails.getUserFromLookup().getName();
            newName = userDetails.getUserCreationTemplate().getName();
            if (reqExternalId != null) {
                // Stamping the IdP external id here makes later external-id searches in
                // getExistingAtlassianIdsByReqExternalId find this linked user.
                userDetails.getUserCreationTemplate().setAttribute("ksso.scim.extId", reqExternalId);
            }

            if (!StringUtils.equals(currentName, newName)) {
                log.debug("renameUser: " + userDetails.getUserCreationTemplate().getName());
                directoryManager.renameUser(directoryId, currentName, newName);
                // After the rename the old name no longer identifies the user, so the attributes
                // are stored under newName.
                directoryManager.storeUserAttributes(directoryId, newName, userDetails.getUserCreationTemplate().getAttributes());
            }
            log.debug("updateUser: " + userDetails.getUserCreationTemplate().getName());
            directoryManager.updateUser(directoryId, userDetails.getUserCreationTemplate());

            directoryManager.storeUserAttributes(directoryId, userDetails.getUserCreationTemplate().getName(), userDetails.getUserCreationTemplate().getAttributes());
            // The template, not a fresh directory read, is returned. Copying the looked-up user's
            // external id onto it lets updateCaches key the cache entry by that user.
            userDetails.getUserCreationTemplate().setExternalId(userDetails.getUserFromLookup().getExternalId());
            userWithAttributes = userDetails.getUserCreationTemplate();
        } else {
            log.debug("addUser: " + userDetails.getUserCreationTemplate().getName());
            userWithAttributes = directoryManager.addUser(directoryId, userDetails.getUserCreationTemplate(), PasswordCredential.NONE);
            log.debug("addUser done, duration: {}ms", sw.getTime());
        }
        return userWithAttributes;
    }

    /**
     * Skips the cache and always searches the ksso.scim.extId attribute. A user is returned only
     * when exactly one directory external id is found and that user still resolves. A search with
     * no hit logs an error with a count of 0 and returns null.
     */
    public User lookupExistingUserFromIdpExternalId(String externalId, long directoryId) {
        User existingUser = null;
        try {
            ArrayList<String> existingAtlassianIds = getExistingAtlassianIdsByReqExternalId(externalId, directoryId, false);
            if (existingAtlassianIds == null) return null;
            if (existingAtlassianIds.size() == 1) {
                existingUser = directoryManager.findUserByExternalId(directoryId, existingAtlassianIds.get(0));
            } else {
                log.error("No unique existing user found with externalId: {} found {} users.", externalId, existingAtlassianIds.size());
                return null;
            }
        } catch (UserNotFoundException e) {
            log.debug("No user found with externalId: " + externalId);
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            log.error("Error while looking up user by externalId: " + externalId, e);
        }
        return existingUser;
    }

    /**
     * Works in three stages, and the later two only run when the earlier ones produced no
     * template. Stage one, only with linkUsersOnCreate and an IdP external id, collects candidate
     * directory external ids and takes the first one that resolves to a user. Stage two reuses
     * that user's cached SCIM id and dates. Stage three looks the username up and adopts a user
     * that has no ksso.scim.id yet.
     */
    private UserDetails lookupPossibleExistingUser(CreateUserRequest req, String reqExternalId, long directoryId, String reqUsername) {
        ArrayList<String> existingAtlassianIds = null;
        if (linkUsersOnCreate && reqExternalId != null) {
            existingAtlassianIds = getExistingAtlassianIdsByReqExternalId(reqExternalId, directoryId, true);
        }

        UserDetails userDetails = new UserDetails();
        String existingAtlassianId = null;

        if (existingAtlassianIds != null && existingAtlassianIds.size() > 0) {
            for (String atlassianId : existingAtlassianIds) {
                try {
                    // Any failure for one candidate only moves on to the next. Only the first
                    // candidate that resolves is kept, and existingAtlassianId records which one
                    // it was.
                    userDetails.setUserFromLookup(directoryManager.findUserWithAttributesByExternalId(directoryId, atlassianId));
                    existingAtlassianId = atlassianId;
                    log.debug("User already exists with externalId: " + req.getExternalId().getOrNull());
                    break;
                } catch (Exception e) {
                    // ignored, try the next external ID
                    log.debug("Did not find existing user with externalId: " + req.getExternalId().getOrNull(), e);
                }
            }
        }

        if (userDetails.getUserFromLookup() != null) {
            CachedUserAttributes cachedUserAttributes = userAttributesCache.getByAtlassianUserExternalId(existingAtlassianId);
            // When stage one found a user but the cache holds no attributes for it, the template
            // stays null. Stage three may then replace the lookup user, or createUser builds a
            // template with a new UUID while the lookup user still selects the update path.
            if (cachedUserAttributes != null) {
                userDetails
                        .setUserCreationTemplate(toUserTemplate(req, directoryId, cachedUserAttributes.getScimId(), cachedUserAttributes.getCreatedDate(), cachedUserAttributes.getUpdatedDate()));
                userDetails.getUserCreationTemplate().setExternalId(existingAtlassianId);
            }
        }

        if (userDetails.getUserCreationTemplate() == null) {
            if (linkUsersOnCreate) {
                // find existing user that has no ksso.scim.id yet, in that case we just set it
                try {
                    UserWithAttributes existingUserWithAttributes = directoryManager.findUserWithAttributesByName(directoryId, reqUsername);
                    if (existingUserWithAttributes != null && existingUserWithAttributes.getValue("ksso.scim.id") == null) {
                        String newKssoScimId = UUID.randomUUID().toString();
                        userDetails.setUserCreationTemplate(
                                toUserTemplate(req, directoryId, newKssoScimId, new Date(), new Date()));
                        // existingAtlassianId is null unless stage one found a candidate. On the
                        // update path createRenameOrUpdateUser overwrites this with the looked-up
                        // user's external id in any case.
                        userDetails.getUserCreationTemplate().setExternalId(existingAtlassianId);
                        userDetails.setUserFromLookup(existingUserWithAttributes);
                        log.debug("Updated existing user with new ksso.scim.id: " + newKssoScimId);
                    } else if (existingUserWithAttributes != null) {
                        // The template stays null here, so createUser goes on to add a new user
                        // under a taken name. The resulting UserAlreadyExistsException is reported
                        // as USER_ALREADY_EXISTS.
                        log.warn("User with username: " + reqUsername + " already has ksso.scim.id from before. This will return user already exists");
                    }

                } catch (UserNotFoundException e) {
                    // no user with this username, a new user will be created
                } catch (Exception e) {
                    // something unexpected
                    log.error("Error while checking/updating existing user with username: " + reqUsername, e);
                }
            }
        }
        return userDetails;
    }

    /**
     * Holds what createUser writes (the template) and the directory user it replaces. A null
     * userFromLookup makes createRenameOrUpdateUser add a new user instead of updating.
     */
    private class UserDetails {
        private UserTemplateWithAttributes userCreationTemplate;
        private UserWithAttributes userFromLookup;


        public void setUserCreationTemplate(UserTemplateWithAttributes toCreate) {
            this.userCreationTemplate = toCreate;
        }
        public void setUserFromLookup(UserWithAttributes userFromLookup) {

            this.userFromLookup = userFromLookup;
        }

        public UserTemplateWithAttributes getUserCreationTemplate() {
            return userCreationTemplate;
        }

        public UserWithAttributes getUserFromLookup() {
            return userFromLookup;
        }

    }

    /**
     * Returns directory external ids of users whose ksso.scim.extId equals the IdP external id.
     * With useCache set, a non-empty cached list is returned as is. Otherwise the directory is
     * searched for at most one match, and each found id is cached for next time. Users without a
     * directory external id are skipped, and any search failure yields an empty list.
     */
    private ArrayList<String> getExistingAtlassianIdsByReqExternalId(String reqExternalId, long directoryId, boolean useCache) {
        ArrayList<String> existingAtlassianIds = null;
        if (useCache) {
            existingAtlassianIds = userAttributesCache.getAtlassianExternalIdByIdpExternalId(reqExternalId);
        }
        if(existingAtlassianIds == null || existingAtlassianIds.size() == 0) {
        final PropertyRestriction<String> extIdRestriction =
                Restriction.on(PropertyUtils.ofTypeString("ksso.scim.extId")).exactlyMatching(reqExternalId);

        final EntityQuery<User> userEntityQuery = QueryBuilder
                .queryFor(User.class, EntityDescriptor.user())
                .with(extIdRestriction)
                .returningAtMost(1);

        try {
            List<User> users = List.ofAll(
                    scimHostApp.searchUsers(directoryId, userEntityQuery)
            );
            existingAtlassianIds = new ArrayList<>();
            for (User user : users) {
                if (user.getExternalId() != null) {
                    existingAtlassianIds.add(user.getExternalId());
                    userAttributesCache.putExternalId(reqExternalId, user.getExternalId());
                }
                log.debug("Found existing user from searchUsers() by reqExternalId: " + reqExternalId);
            }
        } catch (Exception e) {
            log.error("Search for existing user while creating SCIM user failed for user with external id: " + reqExternalId);
            existingAtlassianIds = new ArrayList<>();
        }
        } else {
            log.debug("Found existing reqExternalId in cache for: " + reqExternalId);
        }
        return existingAtlassianIds;
    }

    /**
     * Builds the full user template from a create or replace request. SCIM id and dates come from
     * the caller, so updates can keep the original created date. Name parts, email, display name,
     * active flag, middle name, IdP external id, manager id and user type are copied.
     */
    private UserTemplateWithAttributes toUserTemplate(CreateUserRequest req, long directoryId, String uid, Date createdDate, Date updatedDate) {
        UserTemplateWithAttributes template = new UserTemplateWithAttributes(req.getUserName(), directoryId);
        ScimName name = req.getName();
        name.getGivenName().peek(template::setFirstName);
        name.getFamilyName().peek(template::setLastName);
        req.getEmail().peek(template::setEmailAddress);
        // A blank display name is replaced by one built from the name parts. For example given
        // "Ann", middle "B", family "Lee" becomes "Ann B Lee".
        String displayName = StringUtils.isNotBlank(name.getDisplayName()) ? name.getDisplayName() : buildDisplayName(name);
        template.setDisplayName(displayName);
        template.setActive(req.isActive());
        template.setAttribute("ksso.scim.id", uid);
        // Dates are stored as epoch milliseconds in string form. A Date 1000 ms after the epoch
        // becomes "1000".
        template.setAttribute("ksso.scim.created", String.valueOf(createdDate.getTime()));
        template.setAttribute("ksso.scim.lastModified", String.valueOf(updatedDate.getTime()));
        template.setAttribute("ksso.scim.middleName", name.getMiddleName().getOrNull());

        req.getExternalId().peek(id -> {
            template.setAttribute("ksso.scim.extId", id);
        });
        ScimUserEnterpriseAttrs enterpriseAttrs = req.getEnterpriseAttrs();
        // The manager id attribute is only set when the enterprise extension is present and holds
        // one. Otherwise the key is absent from the template, which replaceUser relies on when it
        // clears OPTIONAL_USER_KEYS first.
        if (enterpriseAttrs.isDefined()) {
            enterpriseAttrs.getManagerId().peek(managerId -> template.setAttribute("ksso.scim.ue.managerId", managerId));
        }

        template.setAttribute("ksso.scim.userType", req.getUserType().getOrNull());
        return template;
    }

    /**
     * The middle name and its trailing space are included only when not blank. Example: "Ann",
     * blank middle, "Lee" gives "Ann Lee".
     */
    private String buildDisplayName(ScimName name) {
        return name.getGivenName().getOrNull() + " " +
                (StringUtils.isNotBlank(name.getMiddleName().getOrNull()) ?
                        name.getMiddleName().get() + " " : "") +
                name.getFamilyName().getOrNull();
    }

    /**
     * Finds the user through its ksso.scim.id attribute and adds its group memberships. Unlike
     * searchUsers, a user with missing attributes makes this throw instead of being skipped. The
     * result is empty when no user has that id.
     */
    public Option<ScimUser> getUserById(String uid) {
        return txTemplate.execute(() ->
                        findUserByKssoScimId(uid)
                                .map(user -> {
                                    try {
                                        return toUserDTO(user);
                                    } catch (UserMissingAttributesException e) {
                                        throw new RuntimeException(e);
                                    }
                                })
                                .map(userWithAttributes -> Tuple.of(userWithAttributes, findScimUserGroups(userWithAttributes.getName())))
                                .map(tuple -> toScimUser(tuple._1, tuple._2))
        );

    }

    /**
     * Runs two transactions. The first adds the group, or reuses an existing one of the same name,
     * and stores ksso.scim.id, extId, created and lastModified on it. The second verifies member
     * ids, adds nested groups and then users, and builds the SCIM group from the attributes kept
     * in attrs.
     */
    public ScimGroup createGroup(CreateGroupRequest req) throws AtlassianUserRepositoryException {
        StopWatch sw = new StopWatch();
        // Filled during the first transaction and read again in the second to build the GroupDTO,
        // so the new attributes are not re-read from the directory.
        java.util.Map<String, Set<String>> attrs = new HashMap<>();

        InternalDirectoryGroup createdGroup = txTemplate.execute(() -> {
            String groupName = req.getDisplayName();

            GroupTemplate template = new GroupTemplate(groupName, directory.getId(), GroupType.GROUP);

            // Group SCIM ids are "G-" followed by a random UUID string.
            String gid = "G-" + UUID.randomUUID().toString();
            InternalDirectoryGroup group = null;
            try {
                sw.reset();
                sw.start();
                log.debug("addGroup: " + template.getName());
                try {
                    group = (InternalDirectoryGroup) directoryManager.addGroup(directory.getId(), template);
                } catch (InvalidGroupException e) {
                    //Also add attributes for existing group
                    try {
                    log.warn("Group already exists. Using this group and adding attributes.");
                    // An InvalidGroupException whose group can then be found by name is treated as
                    // an existing group. The new gid and timestamps are stored on that group
                    // below. If no group is found, the original exception is rethrown.
                    group = (InternalDirectoryGroup) directoryManager.findGroupByName(directory.getId(), template.getName());
                } catch (GroupNotFoundException exception) {
                        throw e;
                    }
                }
                log.debug("addGroup done, duration: {}ms", sw.getTime());

                // look the group up again, retrying up to three times
                int retryGroupGet = 3;
                // Three attempts in total, sleeping 100 ms after the first and second miss. The
                // third miss rethrows GroupNotFoundException, which is wrapped at the end of this
                // block.
                while (retryGroupGet > 0) {
                    try {
                        group = (InternalDirectoryGroup)directoryManager.findGroupByName(directory.getId(), groupName);
                        break;
                    } catch (GroupNotFoundException e) {
                        if (--retryGroupGet == 0) {
                            throw e;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                attrs.computeIfAbsent("ksso.scim.id", key -> new HashSet<>()).add(gid);
                req.getExternalId().peek(extId -> {
                    attrs.computeIfAbsent("ksso.scim.extId", key -> new HashSet<>()).add(extId);
                });
                addGroupAttributes(attrs, sw, group);
            } catch (InvalidGroupException e) {
                throw new RuntimeException(e);
            } catch (DirectoryPermissionException e) {
                throw new RuntimeException(e);
            } catch (DirectoryNotFoundException e) {
                throw new RuntimeException(e);
            } catch (OperationFailedException e) {
                throw new RuntimeException(e);
            } catch (GroupNotFoundException e) {
                throw new RuntimeException(e);
            }
            return group;
        });

        // Checks the first transaction's result before the second transaction dereferences it.
        if (createdGroup == null) {
            throw new RuntimeException("Group creation failed");
        }

        return txTemplate.execute(() -> {
            String groupName = createdGroup.getName();
            InternalDirectoryGroup group = createdGroup;
            try {
                // The stopwatch was last restarted in addGroupAttributes, so this reports the time
                // since storeGroupAttributes began.
                log.debug("storeGroupAttributes done, duration: {}ms", sw.getTime());
                // Members are split by resource type. A missing bucket becomes an empty list, so a
                // request without members adds nothing.
                Map<ScimResource, List<ScimGroupMember>> grouped = req.getMembers().groupBy(ScimGroupMember::getResource);

                List<String> gids = grouped.get(ScimResource.GROUPS).getOrElse(List.empty())
                        .map(ScimGroupMember::getValue);

                List<String> uids = grouped.get(ScimResource.USERS).getOrElse(List.empty())
                        .map(ScimGroupMember::getValue);

                // Group ids are checked before user ids, and the first unknown id of either kind
                // ends the request with MEMBERSHIP_UNKNOWN_GID or MEMBERSHIP_UNKNOWN_UID. Both
                // checks run before any membership is added.
                Either<String, Map<String, String>> maybeGroupMembers = verifyGids(gids);

                if (maybeGroupMembers.isLeft()) {
                    log.error("Can't assign nested group, no group with gid: " + maybeGroupMembers.getLeft());
                    throw new AtlassianUserRepositoryException(
                            SpiError.MEMBERSHIP_UNKNOWN_GID,
                            "Can't assign nested group, no group with gid: " + maybeGroupMembers.getLeft());
                }

                Either<String, Map<String, String>> maybeUserMembers = verifyUids(uids);

                if (maybeUserMembers.isLeft()) {
                    log.error("Can't assign user member, no user with uid: " + maybeUserMembers.getLeft());
                    throw new AtlassianUserRepositoryException(
                            SpiError.MEMBERSHIP_UNKNOWN_UID,
                            "Can't assign user member, no user with uid: " + maybeUserMembers.getLeft());
                }

                // Each verified entry pairs the SCIM id with the directory name. The name becomes
                // the member's display, which is what addGroupToGroup and addUsersToGroup pass to
                // the directory below.
                List<ScimGroupMember> groupMembers = maybeGroupMembers.get()
                        .map(tuple -> new ScimGroupMember(tuple._1, tuple._2, ScimResource.GROUPS))
                        .toList();


                List<ScimGroupMember> userMembers = maybeUserMembers.get()
                        .map(tuple -> new ScimGroupMember(tuple._1, tuple._2, ScimResource.USERS))
                        .toList();

                // look the group up again, retrying up to three times
                int retryGroupGet = 3;
                // This repeats the first transaction's lookup so the group object used for
                // memberships comes from this transaction, with the same three attempts and 100 ms
                // pauses.
                while (retryGroupGet > 0) {
                    try {
                        group = (InternalDirectoryGroup)directoryManager.findGroupByName(directory.getId(), groupName);
                        break;
                    } catch (GroupNotFoundException e) {
                        if (--retryGroupGet == 0) {
                            throw e;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                for (ScimGroupMember member : groupMembers) {
                    sw.reset();
                    sw.start();
                    log.debug("addGroupToGroup: " + member.getDisplay() + " group: " + group.getName());
                    directoryManager.addGroupToGroup(directory.getId(), member.getDisplay(), group.getName());
                    log.debug("addGroupToGroup done, duration: {}ms", sw.getTime());
                }

                java.util.List<String> userNames = userMembers.map(m -> m.getDisplay()).toJavaList();
                addUsersToGroup(userNames, group.getName());

                // Takes one value from each non-empty set. Every key got exactly one value above,
                // so nothing is lost here.
                Map<String, String> attributeMap = List.ofAll(attrs.entrySet())
                        .filter(entry -> !entry.getValue().isEmpty())
                        .toMap(entry -> entry.getKey(), entry -> entry.getValue().iterator().next());
                GroupDTO groupDTO = GroupDTO.create(group, attributeMap);

                // Nested groups come first, then users, in the order verification produced them.
                return toScimGroup(groupDTO, groupMembers.appendAll(userMembers));

            } catch (GroupNotFoundException e) {
                log.error("Could not add group member/nested group for " + e.getGroupName());
                throw new AtlassianUserRepositoryException(
                        SpiError.MEMBERSHIP_UNKNOWN_GID,
                        "Could not add group member/nested group for " + e.getGroupName(), e);
            }  catch (MembershipAlreadyExistsException | ReadOnlyGroupException | InvalidMembershipException | NestedGroupsNotSupportedException | OperationFailedException | DirectoryNotFoundException | DirectoryPermissionException e) {
                throw new RuntimeException("Group creation failed", e);
            } catch (UserNotFoundException e) {
                throw new RuntimeException("Unexpectedly failed to add user to group: " + e.getUserName());
            }
        });
    }

    /**
     * Sets created and lastModified to the same epoch-millisecond string, then stores all
     * collected attributes on the group in one call. The stopwatch restarted here is read later by
     * createGroup's second transaction.
     */
    private void addGroupAttributes(final java.util.Map<String, Set<String>> attrs, final StopWatch sw, final InternalDirectoryGroup group) throws DirectoryPermissionException, GroupNotFoundException, DirectoryNotFoundException, OperationFailedException {
        String now = String.valueOf(System.currentTimeMillis());
        attrs.computeIfAbsent("ksso.scim.created", key -> new HashSet<>()).add(now);
        attrs.computeIfAbsent("ksso.scim.lastModified", key -> new HashSet<>()).add(now);

        sw.reset();
        sw.start();
        log.debug("storeGroupAttributes: " + group.getName());
        directoryManager.storeGroupAttributes(directory.getId(), group.getName(), attrs);
    }

    /**
     * Adds users in bulk calls of at most 10,000 names when the host supports it, and otherwise
     * one call per user. isConfluenceNewerThanOrOn613 already holds for every host that is not
     * Confluence, so only Confluence below 6.13 takes the one-by-one path. Example: 25,000 names
     * give chunks [0, 10000), [10000, 20000) and [20000, 25000). An empty list makes no calls.
     */
    private void addUsersToGroup(java.util.List<String> userNames, String groupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            OperationFailedException, ReadOnlyGroupException, MembershipAlreadyExistsException {
        StopWatch sw = new StopWatch();
        // bulk add in chunks of 10000 where supported, otherwise add users one by one
        if (isConfluenceNewerThanOrOn613() || scimHostApp instanceof ScimJiraHostApp || scimHostApp instanceof BitbucketScimHostApp) {
            sw.reset();
            sw.start();
            log.debug("addAllUsersToGroup(" + userNames.size() + "):" + groupName);
            int chunkSize = 10000;
            int listSize = userNames.size();
            for (int i = 0; i < listSize; i = i + chunkSize) {
                int end = Math.min(listSize, i+chunkSize);
                // subList is a view of userNames, so the list must not be changed while the chunks
                // are sent.
                java.util.List<String> chunk = userNames.subList(i, end);
                directoryManager.addAllUsersToGroup(directory.getId(), chunk, groupName);
            }
            log.debug("addAllUsersToGroup done, duration: {}ms", sw.getTime());
        } else {
            for (String userName : userNames) {
                sw.reset();
                sw.start();
                log.debug("addUserToGroup: " + userName + " group: " + groupName);
                directoryManager.addUserToGroup(directory.getId(), userName, groupName);
                log.debug("addUserToGroup done, duration: {}ms", sw.getTime());
            }
        }
    }

    // true unless the host app is Confluence below version 6.13
    private boolean isConfluenceNewerThanOrOn613() {
        return !(scimHostApp instanceof ConfluenceScimHostApp) ||
                !((ConfluenceScimHostApp) scimHostApp).isConfluenceAndBelowVersion613();
    }

    /**
     * Replaces a group's name and membership with the request. It fails with GROUP_NOT_FOUND for
     * an unknown gid, and renames through renameGroup when the name differs. It then diffs the
     * current direct members against the request and applies removals before adds. Finally it
     * stores extId and a new lastModified and returns the request's member list.
     */
    public ScimGroup replaceGroup(ReplaceGroupRequest req) throws AtlassianUserRepositoryException {
        return txTemplate.execute(() -> {
            String gid = req.getId();
            Option<String> maybeGroupName = findGroupNameById(gid);

            if (maybeGroupName.isEmpty()) {
                throw new AtlassianUserRepositoryException(
                        SpiError.GROUP_NOT_FOUND,
                        "Cannot replace group, no group with gid: " + gid);
            }

            String targetName = req.getDisplayName();
            boolean isRenameRequired = !maybeGroupName.get().equals(targetName);

            if (isRenameRequired) {
                renameGroup(gid, maybeGroupName.get(), targetName);
            }

            StopWatch sw = new StopWatch();
            sw.start();
            log.debug("findAllGroupMembers");
            // Members are read under the target name because the rename above has already
            // happened.
            List<ScimGroupMember> existingMembers = findAllGroupMembers(targetName);
            log.debug("findAllGroupMembers found: " + existingMembers.length() + ", duration: {}ms", sw.getTime());

            ScimMembershipDiff<ScimGroupMember> diff = new ScimMembershipDiff<>(existingMembers, req.getMembers());
            // Duplicates are removed so the same membership change is not sent to the directory
            // twice.
            List<ScimGroupMember> removals = diff.getRemovals().distinct();
            List<ScimGroupMember> adds = diff.getAdds().distinct();

            log.debug("removals: " + removals.length() + " adds: " + adds.length());


            try {
                for (ScimGroupMember removal: removals) {
                    if (removal.isGroup()) {
                        sw.reset();
                        sw.start();
                        log.debug("removeGroupFromGroup display: " + removal.getDisplay() + " targetName: " + targetName);
                        // Removals use the member's display, which for current members is the
                        // directory name set by toScimGroupMember.
                        directoryManager.removeGroupFromGroup(directory.getId(), removal.getDisplay(), targetName);
                        log.debug("removeGroupFromGroup done, duration: {}ms", sw.getTime());
                    } else {
                        sw.reset();
                        sw.start();
                        log.debug("removeUserFromGroup display: " + removal.getDisplay() + " targetName: " + targetName);
                        directoryManager.removeUserFromGroup(directory.getId(), removal.getDisplay(), targetName);
                        log.debug("removeUserFromGroup, duration: {}ms", sw.getTime());
                    }
                }

                // Adds are split by type; ScimGroupMember.isGroup decides which path each request
                // member takes.
                List<ScimGroupMember> groups = adds.filter(ScimGroupMember::isGroup);
                // Users and nested groups are resolved by id.
                List<ScimGroupMember> users = adds.filter(add -> !add.isGroup());

                for(ScimGroupMember group : groups) {
                    // Each nested group is resolved by gid. An unknown gid stops the request after
                    // the removals and any earlier group adds have already been applied.
                    Option<String> maybeMemberGroup = findGroupNameById(group.getValue());
                    if (maybeMemberGroup.isEmpty()) {
                        log.error("Could not assign nested group, gid not found: " + group.getValue());
                        throw new AtlassianUserRepositoryException(
                                SpiError.MEMBERSHIP_UNKNOWN_GID,
                                "Could not assign nested group, gid not found: " + group.getValue()
                        );
                    } else {
                        sw.reset();
                        sw.start();
                        log.debug("addGroupToGroup memberGroup: " + maybeMemberGroup.get() + " targetName: " + targetName);
                        directoryManager.addGroupToGroup(directory.getId(), maybeMemberGroup.get(), targetName);
                        log.debug("addGroupToGroup done, duration: {}ms", sw.getTime());
                    }
                }

                sw.reset();
                sw.start();
                // Every uid is resolved, cache first through findUserNameById, before
                // addUsersToGroup runs. An unknown uid therefore aborts before any user from this
                // request is added, with MEMBERSHIP_UNKNOWN_UID.
                addUsersToGroup(users.map(user -> findUserNameById(user.getValue()).getOrElseThrow(() -> new AtlassianUserRepositoryException(
                        SpiError.MEMBERSHIP_UNKNOWN_UID, "Could not assign user member, uid not found: " + user.getValue()))).toJavaList(), targetName);
                log.debug("addUsersToGroup done, duration: {}ms", sw.getTime());

                // Only extId and lastModified are written, so the group's created date and SCIM id
                // stay as they were.
                java.util.Map<String, Set<String>> attrs = new HashMap<>();
                req.getExternalId().peek(extId -> {
                    attrs.computeIfAbsent("ksso.scim.extId", key -> new HashSet<>()).add(extId);
                });

                String now = String.valueOf(System.currentTimeMillis());
                attrs.computeIfAbsent("ksso.scim.lastModified", key -> new HashSet<>()).add(now);

                try {
                    sw.reset();
                    sw.start();
                    log.debug("storeGroupAttributes targetName: " + targetName);
                    directoryManager.storeGroupAttributes(directory.getId(), targetName, attrs);
                    log.debug("storeGroupAttributes done, duration: {}ms", sw.getTime());
                } catch (DirectoryPermissionException | GroupNotFoundException | DirectoryNotFoundException | OperationFailedException e) {
                    throw new RuntimeException("Could not update data for gid " + req.getId(), e);
                }
                // The group is read again under the new name to get its id and dates for the
                // response.
                GroupDTO dto = toGroupDTO(targetName)
                        .getOrElseThrow(() -> new RuntimeException("ksso.scim.id not present on group after rename ???"));
                return toScimGroup(dto, req.getMembers());
            } catch (MembershipAlreadyExistsException | DirectoryPermissionException | UserNotFoundException |
                     MembershipNotFoundException | ReadOnlyGroupException | InvalidMembershipException |
                     OperationFailedException | GroupNotFoundException | DirectoryNotFoundException |
                     NestedGroupsNotSupportedException e) {
                throw new RuntimeException("Failed to update memberships for gid " + req.getId(), e);
            }
        });
    }

    /**
     * Evicts cache entries for uid first, then, inside the transaction, finds the user via
     * getUserById. It drops the IdP-external-id mapping and removes the user by username. Returns
     * false when no user has that SCIM id, and wraps any removal failure in a RuntimeException.
     */
    public Boolean deleteUserById(String uid) {
        userAttributesCache.removeById(uid);
        userAttributesCache.invalidateUsername(uid);
        StopWatch sw = new StopWatch();
        // getUserById runs its own txTemplate.execute inside this one.
        return txTemplate.execute(() -> getUserById(uid)
                .map(user -> {
                    try {
                        sw.start();
                        log.debug("removeUser userName: " + user.getUserName());
                        userAttributesCache.invalidateExternalId(user.getExternalId().getOrNull());
                        directoryManager.removeUser(directory.getId(), user.getUserName());
                        log.debug("removeUser done, duration: {}ms", sw.getTime());
                        return true;
                    } catch (Exception e) {
                        throw new RuntimeException("Failed to remove user " + user.getUserName() + " with id " + uid, e);
                    }
                })
                .getOrElse(false));
    }

    /**
     * Resolves the group through getGroupById, which also loads all its members, and removes it by
     * display name. Returns false when no managed group has that id.
     */
    public Boolean deleteGroupById(String gid) {
        StopWatch sw = new StopWatch();
        return txTemplate.execute(() -> {
            return getGroupById(gid)
                    .map(group -> {
                        try {
                            sw.start();
                            log.debug("removeGroup groupName: " + group.getDisplayName());
                            directoryManager.removeGroup(directory.getId(), group.getDisplayName());
                            log.debug("removeGroup done, duration: {}ms", sw.getTime());
                            return true;
                        } catch (Exception e) {
                            throw new RuntimeException("Failed to remove group " + group.getDisplayName() + " with id " + gid, e);
                        }
                    });
        })
                .getOrElse(false);
    }

    /**
     * Replaces a user found by ksso.scim.id. It renames first when the username differs, then
     * applies group removals and adds from the membership diff. It rebuilds the attributes with
     * the original created date and a new lastModified, clears optional keys and stores the
     * attributes. Last it updates the user fields and reloads the result so cache and response
     * reflect the write.
     */
    public ScimUser replaceUser(ReplaceUserRequest req) throws AtlassianUserRepositoryException {
        StopWatch sw = new StopWatch();

        return txTemplate.execute(() -> {
            String uid = req.getId();
            Option<User> maybeUser = findUserByKssoScimId(uid);
            if (maybeUser.isEmpty()) {
                throw new AtlassianUserRepositoryException(
                        SpiError.USER_NOT_FOUND,
                        "Cannot replace user, no user with uid: " + uid);
            }

            User existingUser = maybeUser.get();

            String username = existingUser.getName();
            boolean isRenameRequired = !username.equals(req.getUserName());

            if (isRenameRequired) {
                try {
                    sw.start();
                    log.debug("renameUser: " + username + " from: " + req.getUserName() + ", duration: {}ms", sw.getTime());
                    User renamed = directoryManager.renameUser(directory.getId(), username, req.getUserName());
                    username = renamed.getName();
                    // The SCIM-id-to-username entry would still point at the old name after a
                    // rename, so it is dropped here.
                    userAttributesCache.invalidateUsername(uid);
                    log.debug("renameUser done, duration: {}ms", sw.getTime());
                } catch (UserAlreadyExistsException e) {
                    throw new AtlassianUserRepositoryException(
                            SpiError.USER_ALREADY_EXISTS,
                            "Failed to rename user " + uid + ": Already exists", e);
                } catch (UserNotFoundException | InvalidUserException | DirectoryNotFoundException | DirectoryPermissionException | OperationFailedException e) {
                    throw new RuntimeException(String.format("Exception renaming group %s with name '%s'", uid, username), e);
                }
            }

            // Memberships are read under the post-rename username. Only groups carrying
            // ksso.scim.id take part in the diff, because findScimUserGroups drops the others.
            List<ScimUserGroup> existingGroups = findScimUserGroups(username);
            ScimMembershipDiff<ScimUserGroup> diff = new ScimMembershipDiff<>(existingGroups, req.getGroups());
            List<ScimUserGroup> removals = diff.getRemovals().distinct();
            List<ScimUserGroup> adds = diff.getAdds().distinct();

            try {
                // Read from the user as found before any change, so the created date carried into
                // the new template is the original one.
                UserDTO userDTO = toUserDTO(existingUser);
                CachedUserAttributes cachedUserAttributes = userDTO.getCachedUserAttributes();
                Date createdDate = cachedUserAttributes.getCreatedDate();
                for (ScimUserGroup removal: removals) {
                    sw.reset();
                    sw.start();
                    log.debug("removeUserFromGroup: " + username + " from: " + removal.getDisplay());
                    // Removals use the group display, which for existing memberships is the
                    // directory group name.
                    directoryManager.removeUserFromGroup(directory.getId(), username, removal.getDisplay());
                    log.debug("removeUserFromGroup done, duration: {}ms", sw.getTime());
                }

                for(ScimUserGroup add : adds) {
                    Option<String> maybeGroupName = findGroupNameById(add.getValue());
                    if (maybeGroupName.isEmpty()) {
                        log.error("Cannot add group to user, gid not found: " + add.getValue());
                        throw new AtlassianUserRepositoryException(
                                SpiError.MEMBERSHIP_UNKNOWN_GID,
                                "Cannot add group to user, gid not found: " + add.getValue());
                    } else {
                        sw.reset();
                        sw.start();
                        try {
                            log.debug("addUserToGroup: " + username + " from: " + maybeGroupName.get());
                            directoryManager.addUserToGroup(directory.getId(), username, maybeGroupName.get());
                            log.debug("addUserToGroup done, duration: {}ms", sw.getTime());
                        } catch (MembershipAlreadyExistsException m) {
                            log.warn("Membership already exists, skipping", m);
                        }
                    }
                }

                // The request is turned into a full template with the preserved created date and
                // the current time as lastModified.
                UserTemplateWithAttributes template = toUserTemplate(req, directory.getId(), uid, createdDate, new Date());
                for(String key : OPTIONAL_USER_KEYS) {
                    sw.reset();
                    sw.start();
                    log.debug("removeUserAttributes: " + username + " template: " + template.getName());
                    // The template's name is the requested username, which equals username once
                    // the rename above has succeeded.
                    directoryManager.removeUserAttributes(directory.getId(), template.getName(), key);
                    log.debug("removeUserAttributes done, duration: {}ms", sw.getTime());
                }
                sw.reset();
                sw.start();
                log.debug("storeUserAttributes: " + username + " template: " + template.getAttributes());
                directoryManager.storeUserAttributes(directory.getId(), username, template.getAttributes());
                log.debug("storeUserAttributes done, duration: {}ms", sw.getTime());
                sw.reset();
                sw.start();
                log.debug("updateUser: " + username + " templateName: " + template.getName());
                User updated = directoryManager.updateUser(directory.getId(), template);
                log.debug("updateUser done, duration: {}ms", sw.getTime());
                // Evicting the entry makes the following toUserDTO reload the attributes just
                // written, including the new lastModified.
                userAttributesCache.removeById(updated.getExternalId());
                UserDTO updatedUserDTO = toUserDTO(updated);
                // The response lists the request's groups, not a fresh read of the memberships.
                return toScimUser(updatedUserDTO, req.getGroups());

            } catch (InvalidUserException | UserMissingAttributesException | DirectoryPermissionException | UserNotFoundException | MembershipNotFoundException | ReadOnlyGroupException | OperationFailedException | GroupNotFoundException | DirectoryNotFoundException e) {
                throw new RuntimeException("Failed to update memberships for gid " + req.getId(), e);
            }
        });
    }

    /**
     * Applies each request in order inside one transaction. fold dispatches to the add, remove or
     * replace handler, and the Tuple.empty values only satisfy fold's return type. An exception
     * from any handler stops the remaining requests.
     */
    public void updateMemberships(Seq<MembershipRequest> reqs) {
        txTemplate.execute(() -> {
            reqs.forEach(req -> req.fold(
                    addMembershipRequest -> {
                        addUsersOrGroupsToGroup(addMembershipRequest.gid, addMembershipRequest.uids);
                        return Tuple.empty();
                    },
                    removeMembershipRequest -> {
                        removeUsersOrGroupsFromGroup(removeMembershipRequest.gid, removeMembershipRequest.uids);
                        return Tuple.empty();
                    },
                    replaceMembersRequest -> {
                        replaceMembers(replaceMembersRequest.gid, replaceMembersRequest.userIds);
                        return Tuple.empty();
                    }
            ));
            return Tuple.empty();
        });
    }

    /**
     * Same dispatch as updateMemberships, but without wrapping the requests in txTemplate.execute.
     */
    public void updateMembershipsNoTransaction(Seq<MembershipRequest> reqs) {
        reqs.forEach(req -> req.fold(
                addMembershipRequest -> {
                    addUsersOrGroupsToGroup(addMembershipRequest.gid, addMembershipRequest.uids);
                    return Tuple.empty();
                },
                removeMembershipRequest -> {
                    removeUsersOrGroupsFromGroup(removeMembershipRequest.gid, removeMembershipRequest.uids);
                    return Tuple.empty();
                },
                replaceMembersRequest -> {
                    replaceMembers(replaceMembersRequest.gid, replaceMembersRequest.userIds);
                    return Tuple.empty();
                }
        ));
    }

    /**
     * Empties the group and then adds the requested members one by one. Only direct user members
     * and child groups matching QueryTransformer.SCIM_ID_NOT_NULL_RESTRICTION are removed. An
     * unknown gid fails before anything is removed.
     */
    private void replaceMembers(String gid, List<String> uids) {
        String groupName = findGroupNameById(gid).getOrElseThrow(() ->
                new AtlassianUserRepositoryException(
                        SpiError.GROUP_NOT_FOUND,
                        "Cannot add membership, group not found: " + gid));

        // remove all current members, then add the requested ones
        removeUsersObjectsOrGroupsFromGroup(gid, findGroupToUserRelationships(groupName), findGroupToGroupRelationshipsAsObject(groupName));

        uids.forEach(uid -> {
            addUserOrGroupToGroup(gid, uid);
        });
    }

    private void addUserOrGroupToGroup(String gid, String uid) {
        StopWatch sw = new StopWatch();
        // The id is tried as a user first and as a group second. Neither matching fails with
        // USER_OR_GROUP_NOT_FOUND before the target group is even looked up.
        Either<GroupName,Username> groupOrUsername = findGroupNameOrUsernameById(uid).getOrElseThrow(() ->
                new AtlassianUserRepositoryException(
                    SpiError.USER_OR_GROUP_NOT_FOUND,
                "Cannot add membership, user not found: " + uid));

        String groupName = findGroupNameById(gid).getOrElseThrow(() ->
                new AtlassianUserRepositoryException(
                        SpiError.GROUP_NOT_FOUND,
                        "Cannot add membership, group not found: " + gid));

        // Left holds a group name and Right a username, so exactly one of the two blocks runs.
        // Existing memberships are ignored on both sides.
        groupOrUsername.peekLeft(addedGroupName -> {
            try {
                sw.reset();
                sw.start();
                log.debug("addGroupToGroup: " + addedGroupName.name + " groupName: " + groupName);
                directoryManager.addGroupToGroup(directory.getId(), addedGroupName.name, groupName);
                log.debug("addGroupToGroup done, duration: {}ms", sw.getTime());
            } catch (MembershipAlreadyExistsException m) {
                log.debug("addGroupToGroup: MembershipAlreadyExistsException" + m.getMessage());
            } catch (InvalidMembershipException | NestedGroupsNotSupportedException | OperationFailedException |
                     DirectoryNotFoundException | ReadOnlyGroupException | DirectoryPermissionException |
                     GroupNotFoundException e) {
                throw new RuntimeException("Exception creating membership", e);
            }
        }).peek(username -> {
            try {
                sw.reset();
                sw.start();
                log.debug("addUserToGroup: " + username.name + " groupName: " + groupName);
                directoryManager.addUserToGroup(directory.getId(), username.name, groupName);
                log.debug("addUserToGroup done, duration: {}ms", sw.getTime());
            } catch (MembershipAlreadyExistsException m) {
                log.debug("addUserToGroup: MembershipAlreadyExistsException" + m.getMessage());
            } catch (OperationFailedException | DirectoryNotFoundException | ReadOnlyGroupException |
                     UserNotFoundException | DirectoryPermissionException | GroupNotFoundException e) {
                throw new RuntimeException("Exception creating membership", e);
            }
        });
    }

    /**
     * Resolves every id before any write, so one unknown id aborts the whole call with
     * USER_OR_GROUP_NOT_FOUND. Users are then added in a single addAllUsersToGroup call, without
     * the 10,000-name chunking of addUsersToGroup. Nested groups are added one at a time, skipping
     * memberships that already exist.
     */
    public void addUsersOrGroupsToGroup(String gid, List<String> uids) {
        StopWatch sw = new StopWatch();
        String groupName = findGroupNameById(gid).getOrElseThrow(() ->
                new AtlassianUserRepositoryException(
                        SpiError.GROUP_NOT_FOUND,
                        "Cannot add membership, group not found: " + gid));

        java.util.List<String> userNames = new LinkedList<>();
        java.util.List<String> groupNames = new LinkedList<>();
        for (String uid : uids) {
            Either<GroupName, Username> groupOrUsername = findGroupNameOrUsernameById(uid).getOrElseThrow(() ->
                            new AtlassianUserRepositoryException(
                                    SpiError.USER_OR_GROUP_NOT_FOUND,
                                    "Cannot add membership, user not found: " + uid));
            groupOrUsername.peekLeft(addedGroupName -> {
                // Null or empty names are skipped rather than sent to the directory.
                if (addedGroupName != null && addedGroupName.name != null && !addedGroupName.name.isEmpty()) {
                    groupNames.add(addedGroupName.name);
                }
            }).peek(username -> {
                if (username != null && username.name != null && !username.name.isEmpty()) {
                    userNames.add(username.name);
                }
            });
        }

        try {
            if(!userNames.isEmpty()) {
                sw.reset();
                sw.start();
                log.debug("addAllUsersToGroup groupName: " + groupName);
                directoryManager.addAllUsersToGroup(directory.getId(), userNames, groupName);
                log.debug("addAllUsersToGroup done, duration: {}ms", sw.getTime());
            }
            if (!groupNames.isEmpty()) {
                groupNames.forEach(addedGroupName -> {
                    try {
                        sw.reset();
                        sw.start();
                        log.debug("addGroupToGroup: " + addedGroupName + " groupName: " + groupName);
                        directoryManager.addGroupToGroup(directory.getId(), addedGroupName, groupName);
                        log.debug("addGroupToGroup done, duration: {}ms", sw.getTime());
                    } catch (MembershipAlreadyExistsException m) {
                        log.debug("addGroupToGroup: MembershipAlreadyExistsException" + m.getMessage());
                    } catch (InvalidMembershipException | NestedGroupsNotSupportedException | OperationFailedException |
                             DirectoryNotFoundException | ReadOnlyGroupException | DirectoryPermissionException |
                             GroupNotFoundException e) {
                        throw new RuntimeException("Exception creating membership", e);
                    }                });
            }
        } catch (Exception e) {
            throw new RuntimeException("Exception creating membership", e);
        }
    }

    /**
     * Removes the given user and group objects from the group named by gid, groups first. Nothing
     * happens when gid matches no group. A membership that is already gone is only logged, so
     * repeated removals are harmless.
     */
    private void removeUsersObjectsOrGroupsFromGroup(String gid, List<User> users, List<Group> groups) {
        StopWatch sw = new StopWatch();
        Option<String> groupNameById = findGroupNameById(gid);
        groupNameById.forEach(groupName -> {
            groups.forEach(memberGroup -> {
                try {
                    sw.reset();
                    sw.start();
                    log.debug("removeGroupFromGroup: " + memberGroup.getName() + " groupName: " + groupName);
                    directoryManager.removeGroupFromGroup(directory.getId(), memberGroup.getName(), groupName);
                    log.debug("removeGroupFromGroup done, duration: {}ms", sw.getTime());
                } catch (MembershipNotFoundException m) {
                    // ok ignore
                    log.debug("removeGroupFromGroup MembershipNotFoundException: " + m.getMessage());
                } catch (InvalidMembershipException | OperationFailedException | DirectoryNotFoundException |
                         ReadOnlyGroupException | DirectoryPermissionException | GroupNotFoundException e) {
                    throw new RuntimeException("Exception creating membership", e);
                }
            });
            users.forEach(user -> {
                try {
                    sw.reset();
                    sw.start();
                    log.debug("removeUserFromGroup: " + user.getName() + " groupName: " + groupName);
                    directoryManager.removeUserFromGroup(directory.getId(), user.getName(), groupName);
                    log.debug("removeUserFromGroup done, duration: {}ms", sw.getTime());
                } catch (MembershipNotFoundException m) {
                    log.debug("removeUserFromGroup MembershipNotFoundException: " + m.getMessage());
                } catch (OperationFailedException | DirectoryNotFoundException | ReadOnlyGroupException |
                         UserNotFoundException | DirectoryPermissionException | GroupNotFoundException e) {
                    throw new RuntimeException("Exception creating membership", e);
                }

            });
        });
    }

    /**
     * Each id is resolved as a user or else as a group, and ids matching neither are silently
     * dropped by the flatMap. An unknown gid makes the whole call do nothing. A missing membership
     * is only logged.
     */
    private void removeUsersOrGroupsFromGroup(String gid, List<String> uids) {
        StopWatch sw = new StopWatch();
        Option<String> groupNameById = findGroupNameById(gid);
        List<Either<GroupName, Username>> groupsOrUsernames = uids.flatMap(uid -> findGroupNameOrUsernameById(uid));
        for (Either<GroupName, Username> groupOrUsername : groupsOrUsernames) {
            groupNameById.forEach(groupName -> {
                groupOrUsername
                        .peekLeft(removedGroupName -> {
                            try {
                                sw.reset();
                                sw.start();
                                log.debug("removeGroupFromGroup: " + removedGroupName.name + " groupName: " + groupName);
                                directoryManager.removeGroupFromGroup(directory.getId(), removedGroupName.name, groupName);
                                log.debug("removeGroupFromGroup done, duration: {}ms", sw.getTime());
                            } catch (MembershipNotFoundException m) {
                                // ok ignore
                                log.debug("removeGroupFromGroup MembershipNotFoundException: " + m.getMessage());
                            } catch (InvalidMembershipException | OperationFailedException | DirectoryNotFoundException |
                                     ReadOnlyGroupException | DirectoryPermissionException | GroupNotFoundException e) {
                                throw new RuntimeException("Exception creating membership", e);
                            }
                        })
                        .peek(username -> {
                            try {
                                sw.reset();
                                sw.start();
                                log.debug("removeUserFromGroup: " + username.name + " groupName: " + groupName);
                                directoryManager.removeUserFromGroup(directory.getId(), username.name, groupName);
                                log.debug("removeUserFromGroup done, duration: {}ms", sw.getTime());
                            } catch (MembershipNotFoundException m) {
                                log.debug("removeUserFromGroup MembershipNotFoundException: " + m.getMessage());
                            } catch (OperationFailedException | DirectoryNotFoundException | ReadOnlyGroupException |
                                     UserNotFoundException | DirectoryPermissionException | GroupNotFoundException e) {
                                throw new RuntimeException("Exception creating membership", e);
                            }

                        });
            });
        }
    }


    /**
     * Copies the group's SCIM id, optional external id and dates, turning the dates into Instants
     * for the common SCIM attributes.
     */
    private ScimGroup toScimGroup(GroupDTO group, List<ScimGroupMember> members) {
        String id = group.getId();
        Option<String> extId = group.getExtId();
        Instant created = group.getCreatedDate().toInstant();
        Instant updated = group.getUpdatedDate().toInstant();
        ScimCommonAttr common = new ScimCommonAttr(id, extId, created, updated);
        return new ScimGroup(common, group.getName(), members);
    }

    /**
     * Reads every attribute of the named group into a map, keeping one value per key. It returns
     * none when the group has no ksso.scim.id. A missing group or directory failure throws a
     * RuntimeException instead of returning none.
     */
    private Option<GroupDTO> toGroupDTO(String groupName) {
        try {
            StopWatch sw = new StopWatch();
            sw.start();
            log.debug("findGroupWithAttributesByName");
            GroupWithAttributes groupWithAttributes = directoryManager.findGroupWithAttributesByName(directory.getId(), groupName);

            Map<String, String> attributeMap = List.ofAll(groupWithAttributes.getKeys()).toMap(key -> key, key -> groupWithAttributes.getValue(key));

            log.debug("findGroupWithAttributesByName found: " + groupWithAttributes.getName() + ", duration: {}ms", sw.getTime());

            if (!attributeMap.containsKey("ksso.scim.id")) {
                // Invalid group, not synced from SCIM
                return Option.none();
            }
            GroupDTO dto = GroupDTO.create(groupWithAttributes, attributeMap);
            return Option.of(dto);
        } catch (GroupNotFoundException | DirectoryNotFoundException | OperationFailedException e) {
            throw new RuntimeException("Failed to retrieve attributes for group " + groupName, e);
        }
    }

    /**
     * Returns the user with SCIM attributes, from the cache when an entry exists for the directory
     * external id. Otherwise it loads the user with attributes by username and caches them under
     * the DTO's external id. UserMissingAttributesException can only come from the UserDTO.create
     * calls, and directory failures become RuntimeException.
     */
    private UserDTO toUserDTO(User user) throws UserMissingAttributesException {
        String atlassianUserExternalId = user.getExternalId();
        String username = user.getName();
        try {
            if (userAttributesCache.containsId(atlassianUserExternalId) && userAttributesCache.getByAtlassianUserExternalId(atlassianUserExternalId) != null) {
                log.debug("Found atlassianUserExternalId {} in cache", atlassianUserExternalId);
                return UserDTO.create(user, userAttributesCache.getByAtlassianUserExternalId(atlassianUserExternalId));
            }

            StopWatch sw = new StopWatch();
            sw.start();
            log.debug("findUserWithAttributesByName");
            UserWithAttributes userWithAttributes = directoryManager.findUserWithAttributesByName(directory.getId(), username);
            log.debug("findUserWithAttributesByName found: " + username + ", duration: {}ms", sw.getTime());

            UserDTO userDTO = UserDTO.create(userWithAttributes, new Date());
            log.debug("Put user with externalId {} and username {} in cache", atlassianUserExternalId, username);
            userAttributesCache.put(userDTO.getAtlassianUserExternalId(),
                    userDTO.getCachedUserAttributes());
            return userDTO;

        } catch (DirectoryNotFoundException | OperationFailedException | UserNotFoundException e) {
            throw new RuntimeException("Could not retrieve UserWithAttributes for: " + atlassianUserExternalId, e);
        }
    }

    /**
     * SCIM id, external id, dates, manager id and user type come from the cached attributes. Name,
     * email and active flag come from the user, and the middle name is derived from the display
     * name.
     */
    private ScimUser toScimUser(UserDTO user, List<ScimUserGroup> memberships) {
        String scimId = user.getCachedUserAttributes().getScimId();
        Option<String> scimExtId = user.getCachedUserAttributes().getScimExtId();

        ScimCommonAttr common = new ScimCommonAttr(
                scimId,
                scimExtId,
                user.getCachedUserAttributes().getCreatedDate().toInstant(),
                user.getCachedUserAttributes().getUpdatedDate().toInstant()
        );
        ScimName name = new ScimName(
                user.getDisplayName(),
                user.getLastName(),
                user.getFirstName(),
                user.getDisplayName(),
                extractMiddleName(user)
        );
        ScimUserEnterpriseAttrs enterpriseAttrs = new ScimUserEnterpriseAttrs(user.getCachedUserAttributes().getManagerId());
        return new ScimUser(
                common,
                name,
                user.getName(),
                user.getEmailAddress(),
                user.isActive(),
                enterpriseAttrs,
                memberships,
                user.getCachedUserAttributes().getUserType()
        );
    }

    /**
     * The middle name is whatever sits between first name plus a space and a space plus last name
     * in the display name. Example: "Ann B Lee" (9) with "Ann" and "Lee": 8 > 6, so substring(4,
     * 5) gives "B". For "Ann Lee" (7), 6 > 6 fails and the result is null.
     */
    private static String extractMiddleName(UserDTO user) {
        String middleName = null;
        if (user.getDisplayName().length() - 1 > user.getFirstName().length() + user.getLastName().length()) {
            middleName = user.getDisplayName().substring(user.getFirstName().length() + 1, user.getDisplayName().length() - user.getLastName().length() - 1);
        }
        return middleName;
    }

    private List<String> findGroupToUsernameRelationships(String groupName) {
        return findGroupToUserRelationships(groupName)
                .map(Principal::getName);
    }

    /**
     * Returns only direct user members of the group, all results, with no paging.
     */
    private List<User> findGroupToUserRelationships(String groupName) {
        try {
            MembershipQuery<User> membershipQuery = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                    .childrenOf(EntityDescriptor.group())
                    .withName(groupName)
                    .startingAt(0)
                    .returningAtMost(EntityQuery.ALL_RESULTS);

            StopWatch sw = new StopWatch();
            sw.start();
            log.debug("searchDirectGroupRelationships: " + membershipQuery);
            List<User> list = List.ofAll(directoryManager.searchDirectGroupRelationships(directory.getId(), membershipQuery));
            log.debug("searchDirectGroupRelationships found: " + list.length() + ", duration: {}ms", sw.getTime());
            return list;
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            throw new RuntimeException("Could not retrieve nested group relationships for group: " + groupName, e);
        }
    }

    /**
     * Returns names of direct child groups, restricted by
     * QueryTransformer.SCIM_ID_NOT_NULL_RESTRICTION.
     */
    private List<String> findGroupToGroupRelationships(String groupName) {
        try {
            final MembershipQuery<String> gmq = QueryBuilder.queryFor(String.class, EntityDescriptor.group())
                    .with(QueryTransformer.SCIM_ID_NOT_NULL_RESTRICTION)
                    .childrenOf(EntityDescriptor.group())
                    .withName(groupName)
                    .startingAt(0)
                    .returningAtMost(EntityQuery.ALL_RESULTS);
            StopWatch sw = new StopWatch();
            sw.start();
            log.debug("searchDirectGroupRelationships: " + gmq);
            List<String> list = List.ofAll(directoryManager.searchDirectGroupRelationships(directory.getId(), gmq));
            log.debug("searchDirectGroupRelationships found: " + list.length() + ", duration: {}ms", sw.getTime());
            return list;
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            throw new RuntimeException("Could not retrieve nested groups for group: " + groupName, e);
        }
    }


    /**
     * Same query as findGroupToGroupRelationships but returning Group objects, which
     * replaceMembers needs for removal by name.
     */
    private List<Group> findGroupToGroupRelationshipsAsObject(String groupName) {
        try {
            final MembershipQuery<Group> gmq = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                    .with(QueryTransformer.SCIM_ID_NOT_NULL_RESTRICTION)
                    .childrenOf(EntityDescriptor.group())
                    .withName(groupName)
                    .startingAt(0)
                    .returningAtMost(EntityQuery.ALL_RESULTS);
            StopWatch sw = new StopWatch();
            sw.start();
            log.debug("searchDirectGroupRelationships: " + gmq);
            List<Group> list = List.ofAll(directoryManager.searchDirectGroupRelationships(directory.getId(), gmq));
            log.debug("searchDirectGroupRelationships found: " + list.length() + ", duration: {}ms", sw.getTime());
            return list;
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            throw new RuntimeException("Could not retrieve nested groups for group: " + groupName, e);
        }
    }

    /**
     * Returns the names of groups the user belongs to directly, without a ksso.scim.id
     * restriction. findScimUserGroups filters those out afterwards through toGroupDTO.
     */
    private List<String> findAllUserGroupRelationships(String username) {
        try {
            MembershipQuery<String> membershipQuery = QueryBuilder.queryFor(String.class, EntityDescriptor.group())
                    .parentsOf(EntityDescriptor.user())
                    .withName(username)
                    .returningAtMost(EntityQuery.ALL_RESULTS);
            StopWatch sw = new StopWatch();
            sw.start();
            log.debug("searchDirectGroupRelationships" + membershipQuery);
            java.util.List<String> relationships = directoryManager.searchDirectGroupRelationships(directory.getId(), membershipQuery);
            log.debug("searchDirectGroupRelationships found: " + relationships.size() + ", duration: {}ms", sw.getTime());
            return List.ofAll(relationships);
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            throw new RuntimeException("Could not retrieve nested group relationships for user: " + username, e);
        }
    }

    /**
     * Returns child groups first and then direct users, in the SCIM member form compared by
     * replaceGroup's diff. The first loop runs toUserDTO once per user, so the mapping below
     * mostly hits the cache. Users whose attributes are missing are dropped by the null filter.
     */
    private List<ScimGroupMember> findAllGroupMembers(String groupName) {
        List<ScimGroupMember> groupRelationships = findGroupToGroupRelationships(groupName)
                .map(this::toGroupDTO)
                .flatMap(Function.identity())
                .map(this::toScimGroupMember);

        List<User> users = findGroupToUserRelationships(groupName);
        for(User user : users) {
            try {
                toUserDTO(user);
            } catch (UserMissingAttributesException e) {
                users.remove(user);
                log.warn("Not sending user in search result due to missing UserAttributes: " + user);
            }
        }
        List<ScimGroupMember> userRelationships = users
                .map(user -> {
                    try {
                        return toUserDTO(user);
                    } catch (UserMissingAttributesException e) {
                        log.warn("Mapping of userRelationship failed due to missing UserAttributes: " + user);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .map(this::toScimGroupMember);

        return groupRelationships.appendAll(userRelationships);
    }

    /**
     * Groups without ksso.scim.id are dropped, so only managed groups appear as a user's SCIM
     * memberships.
     */
    private List<ScimUserGroup> findScimUserGroups(String userName) {
        return findAllUserGroupRelationships(userName)
                .map(this::toGroupDTO)
                .flatMap(Function.identity())
                .map(group -> new ScimUserGroup(group.getId(), group.getName()));
    }

    /**
     * Searches for the single user whose ksso.scim.id equals uid exactly. Empty when none matches;
     * directory failures become RuntimeException.
     */
    private Option<User> findUserByKssoScimId(String uid) {
        try {
            EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                    .with(Restriction.on(PropertyUtils.ofTypeString("ksso.scim.id"))
                            .exactlyMatching(uid))
                    .returningAtMost(1);

            StopWatch sw = new StopWatch();
            sw.start();
            log.debug("searchUsers: " + query);
            Option<User> maybeUser = List.ofAll(scimHostApp.searchUsers(directory.getId(), query)).toOption();
            log.debug("searchUsers found: " + maybeUser + ", duration: {}ms", sw.getTime());
            return maybeUser;
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            throw new RuntimeException("Unexpected error looking up user by id: " + uid, e);
        }
    }

    /**
     * Checks the SCIM-id-to-username cache first. On a miss it searches by ksso.scim.id and caches
     * the username it finds, while a miss in the directory is not cached.
     */
    private Option<String> findUserNameById(String uid) {
        try {
            Option<String> usernameFromCache = userAttributesCache.getOptionalUsername(uid);
            if (usernameFromCache.isDefined()) {
                return usernameFromCache;
            }
            EntityQuery<String> query = QueryBuilder.queryFor(String.class, EntityDescriptor.user())
                    .with(Restriction.on(
                            PropertyUtils.ofTypeString("ksso.scim.id")).exactlyMatching(uid))
                    .returningAtMost(1);

            StopWatch sw = new StopWatch();
            sw.start();
            log.debug("searchUsers: " + query);
            Option<String> maybeUsername = List.ofAll(scimHostApp.searchUsers(directory.getId(), query)).toOption();
            log.debug("searchUsers found: " + maybeUsername + ", duration: {}ms", sw.getTime());
            maybeUsername.peek(username -> userAttributesCache.putUsername(uid, username));
            return maybeUsername;
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            throw new RuntimeException("Unexpected error looking up user by id: " + uid, e);
        }
    }

    /**
     * Always searches the directory, since group names are not cached. More than one match is an
     * error rather than a silent pick.
     */
    private Option<String> findGroupNameById(String gid) {
        try {
            EntityQuery<String> query = QueryBuilder.queryFor(String.class, EntityDescriptor.group())
                    .with(Restriction.on(
                            PropertyUtils.ofTypeString("ksso.scim.id")).exactlyMatching(gid))
                    .returningAtMost(1);

            StopWatch sw = new StopWatch();
            sw.start();
            log.debug("searchGroups");
            List<String> groups = List.ofAll(scimHostApp.searchGroups(directory.getId(), query));
            log.debug("searchGroups done, duration: {}ms", sw.getTime());
            if (groups.size() > 1) {
                throw new RuntimeException("Multiple groups found for id: " + gid);
            }
            return groups.headOption();
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            throw new RuntimeException("Unexpected error looking up group by id: " + gid, e);
        }
    }


    /**
     * A user match wins. The group search only runs when no user has that SCIM id, because orElse
     * takes a supplier.
     */
    private Option<Either<GroupName, Username>> findGroupNameOrUsernameById(String id) {
        return findUserNameById(id)
                .map(username -> Either.<GroupName, Username>right(new Username(username)))
                .orElse(() ->
                        findGroupNameById(id).map(groupname -> Either.<GroupName, Username>left(new GroupName(groupname)))
                );
    }

    private Either<String, Map<String, String>> verifyGids(List<String> gids) {
        return verifyIds(gids, this::findGroupNameById);
    }

    private Either<String, Map<String, String>> verifyUids(List<String> uids) {
        return verifyIds(uids, this::findUserNameById);
    }

    /**
     * Stops at the first id the lookup cannot resolve and returns it as Left, so later ids are not
     * checked. Resolved ids become keys of a hash map, so duplicates collapse and request order is
     * not kept. Example: [a, b, a] with a to g1 and b to g2 gives {a=g1, b=g2}, while [a, x] with
     * x unknown gives Left("x").
     */
    private <V> Either<String, Map<String, V>> verifyIds(List<String> ids, Function<String, Option<V>> lookup) {
        Map<String, V> result = io.vavr.collection.HashMap.empty();
        for (String id : ids) {
            Option<V> found = lookup.apply(id);
            if (found.isEmpty()) {
                return Either.left(id);
            } else {
                result = result.put(id, found.get());
            }
        }
        return Either.right(result);
    }

    private ScimGroupMember toScimGroupMember(GroupDTO group) {
        return new ScimGroupMember(group.getId(), group.getName(), ScimResource.GROUPS);
    }

    /**
     * User members carry the SCIM id as value and the username as display, which is what the
     * removal and add paths pass to the directory.
     */
    private ScimGroupMember toScimGroupMember(UserDTO user) {
        return new ScimGroupMember(user.getCachedUserAttributes().getScimId(), user.getName(), ScimResource.USERS);
    }

    /**
     * The target name is checked first. If findGroupByName succeeds, the name is taken and
     * GROUP_ALREADY_EXISTS is raised. Only GroupNotFoundException lets the rename go ahead. The
     * outer catch rethrows AtlassianUserRepositoryException unchanged, since the final catch would
     * otherwise wrap it in a RuntimeException.
     */
    private void renameGroup(String gid, String currentName, String targetName) {
        StopWatch sw = new StopWatch();
        try {
            try {
                sw.start();
                log.debug("findGroupByName: " + targetName);
                directoryManager.findGroupByName(directory.getId(), targetName);
                log.debug("findGroupByName done: " + targetName + ", duration: {}ms", sw.getTime());
                throw new AtlassianUserRepositoryException(
                        SpiError.GROUP_ALREADY_EXISTS,
                        String.format("Can't rename group with id %s from %s to %s: Already exists", gid, currentName, targetName));
            } catch (GroupNotFoundException e) {
                // Group Not Found OK.
                sw.reset();
                sw.start();
                log.debug("renameGroup: " + currentName + " to: " + targetName);
                directoryManager.renameGroup(directory.getId(), currentName, targetName);
                log.debug("renameGroup done, duration: {}ms", sw.getTime());
            }
        } catch (AtlassianUserRepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(String.format("Failed to rename group %s with from '%s' to '%s'", gid, currentName, targetName), e);
        }
    }

    /**
     * Marks the Left side of the user-or-group lookups, so a group name and a username, both plain
     * strings, cannot be confused.
     */
    static final class GroupName {
        public final String name;

        GroupName(String name) {
            this.name = name;
        }
    }

    /**
     * Marks the Right side of the user-or-group lookups; see GroupName.
     */
    static final class Username {
        public final String name;

        Username(String name) {
            this.name = name;
        }
    }
}
