/*
 * Drives the Atlassian user repository against an in-memory directory, with directory id 1, a
 * fresh cache manager and a cache file in a temp folder. Tests cover linking SCIM creates to
 * existing directory users and groups, refusals and rollback, full replace, membership batches and
 * the user-attribute cache. The cache tests cover its invalidation, its lock and zip file, and its
 * reload on restart. Several tests build extra repositories over the same directory and cache file
 * to act as a restart or another host application. Directory attributes such as ksso.scim.id and
 * ksso.scim.extId are read back directly to show what the repository stored.
 */
package com.valvotra.scim.atlassian.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.cache.CacheManager;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.InMemoryDirectoryManager;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.valvotra.scim.ScimResource;
import com.valvotra.scim.atlassian.hostapp.BitbucketScimHostApp;
import com.valvotra.scim.atlassian.hostapp.ConfluenceScimHostApp;
import com.valvotra.scim.atlassian.hostapp.ScimHostApp;
import com.valvotra.scim.atlassian.hostapp.ScimJiraHostApp;
import com.valvotra.scim.schema.requests.AddMembershipRequest;
import com.valvotra.scim.schema.requests.CreateGroupRequest;
import com.valvotra.scim.schema.requests.CreateUserRequest;
import com.valvotra.scim.schema.requests.MembershipRequest;
import com.valvotra.scim.schema.requests.RemoveMembershipRequest;
import com.valvotra.scim.schema.requests.ReplaceGroupRequest;
import com.valvotra.scim.schema.requests.ReplaceMembersRequest;
import com.valvotra.scim.schema.requests.ReplaceUserRequest;
import com.valvotra.scim.schema.vo.ScimGroupMember;
import com.valvotra.scim.schema.vo.ScimName;
import com.valvotra.scim.schema.vo.ScimUser;
import com.valvotra.scim.schema.vo.ScimUserEnterpriseAttrs;
import com.valvotra.scim.schema.vo.ScimUserGroup;
import com.valvotra.scim.spi.SpiError;

import io.vavr.collection.List;
import io.vavr.control.Option;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.function.Function;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class AtlassianUserRepositoryTest {
    private static final String TENANT = "acme";

    /**
     * JUnit gives each test a new folder, so every test starts without a cache file, lock or zip.
     */
    @TempDir
    Path tmp;
    private InMemoryDirectoryManager dm;
    private CacheManager cacheManager;
    private File cacheFile;
    private AtlassianUserRepository repo;

    @BeforeEach
    void setUp() {
        // Directory id 1 must match the () -> 1L supplier given to the repository and the 1L used
        // in every direct directory call.
        dm = new InMemoryDirectoryManager(1L);
        cacheManager = new CacheManager();
        // The lock and zip files are found by appending ".lock" and ".zip" to this path, as the
        // lock test shows.
        cacheFile = tmp.resolve("scim-user-attributes-" + TENANT).toFile();
        repo = repository(new ScimJiraHostApp(dm), cacheManager, true);
    }

    /**
     * Builds a repository over the same directory and cache file, so a test can change only the
     * host app, the cache manager or the linking flag.
     */
    private AtlassianUserRepository repository(ScimHostApp hostApp, CacheManager cm, boolean linkUsersOnCreate) {
        return new AtlassianUserRepository(new TransactionTemplate(), () -> 1L, hostApp, TENANT, cm, cacheFile, linkUsersOnCreate);
    }

    /**
     * Option.of turns a null externalId or managerId into none; each gid becomes a group reference
     * with no display name, and the email is derived from the user name.
     */
    private static CreateUserRequest userRequest(String userName, String externalId, String managerId, String... gids) {
        return new CreateUserRequest(userName, new ScimName("", "Berg", "Anna"), Option.of(userName + "@example.com"),
                Option.of(externalId), Option.none(), true, new ScimUserEnterpriseAttrs(Option.of(managerId)),
                List.of(gids).map(gid -> new ScimUserGroup(gid, null)));
    }

    private String createGroup(String name) {
        return repo.createGroup(new CreateGroupRequest(name, Option.none(), List.empty())).getCommonAttr().getId();
    }

    /**
     * Simulates a user made outside SCIM: it may carry an IdP external id but never a
     * ksso.scim.id, so the repository sees it as unclaimed.
     */
    private void addDirectoryUser(String name, String scimExtId) throws Exception {
        UserTemplateWithAttributes template = new UserTemplateWithAttributes(name, 1L);
        template.setAttribute("ksso.scim.extId", scimExtId);
        dm.addUser(1L, template, PasswordCredential.NONE);
    }

    private java.util.List<User> directoryUsers() throws Exception {
        // The query starts at 0 and passes -1 as its limit, so the size checks below count the
        // whole directory.
        EntityQuery<User> all = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).startingAt(0).returningAtMost(-1);
        return dm.searchUsers(1L, all);
    }

    /**
     * The directory's own externalId stays the same when a user is linked or renamed, so comparing
     * it shows that no new directory user was made.
     */
    private String atlassianId(String userName) throws Exception {
        return dm.findUserWithAttributesByName(1L, userName).getExternalId();
    }

    /**
     * Reads members back through the repository as a set of SCIM ids, so order and duplicates do
     * not matter.
     */
    private Set<String> members(String gid) {
        return repo.getGroupById(gid).get().getMembers().map(ScimGroupMember::getValue).toJavaSet();
    }

    /**
     * Checks both that the call fails with the repository exception and which SpiError it carries.
     */
    private static void assertSpiError(SpiError expected, Executable call) {
        assertEquals(expected, assertThrows(AtlassianUserRepositoryException.class, call).getError());
    }

    @Test
    void createUserLinksExistingDirectoryUserByIdpExternalIdOrByUnclaimedSameName() throws Exception {
        // First case: old.name carries extId idp-1, so creating new.name with idp-1 links and
        // renames it, leaving one user with the old directory id and the new SCIM id.
        addDirectoryUser("old.name", "idp-1");
        String oldAtlassianId = atlassianId("old.name");
        ScimUser byExtId = repo.createUser(userRequest("new.name", "idp-1", null));
        assertEquals(1, directoryUsers().size());
        assertEquals(oldAtlassianId, atlassianId("new.name"));
        assertEquals(byExtId.getCommonAttr().getId(), dm.findUserWithAttributesByName(1L, "new.name").getValue("ksso.scim.id"));

        // Second case: anna has no SCIM id, so a create with the same name adopts her; the count
        // grows only because of the earlier user.
        addDirectoryUser("anna", null);
        String annaAtlassianId = atlassianId("anna");
        ScimUser byName = repo.createUser(userRequest("anna", "idp-2", null));
        assertEquals(2, directoryUsers().size());
        assertEquals(annaAtlassianId, atlassianId("anna"));
        assertEquals(byName.getCommonAttr().getId(), dm.findUserWithAttributesByName(1L, "anna").getValue("ksso.scim.id"));

        // anna now carries ksso.scim.id, so a second create of that name is not linked
        assertSpiError(SpiError.USER_ALREADY_EXISTS, () -> repo.createUser(userRequest("anna", "idp-3", null)));
    }

    @Test
    void createUserWithoutLinkingFailsOnTakenName() throws Exception {
        addDirectoryUser("anna", null);
        AtlassianUserRepository noLink = repository(new ScimJiraHostApp(dm), cacheManager, false);
        assertSpiError(SpiError.USER_ALREADY_EXISTS, () -> noLink.createUser(userRequest("anna", "idp-1", null)));
        assertNull(dm.findUserWithAttributesByName(1L, "anna").getValue("ksso.scim.id"));
    }

    @Test
    void unknownGidOnCreateUserAndUnknownUidOnCreateGroupAreRefused() {
        assertSpiError(SpiError.MEMBERSHIP_UNKNOWN_GID, () -> repo.createUser(userRequest("anna", null, null, "G-missing")));
        // The unknown gid makes the whole create fail, so no user named anna is left behind.
        assertThrows(UserNotFoundException.class, () -> dm.findUserWithAttributesByName(1L, "anna"));
        assertSpiError(SpiError.MEMBERSHIP_UNKNOWN_UID, () -> repo.createGroup(new CreateGroupRequest("devs", Option.none(),
                List.of(new ScimGroupMember("missing", "missing", ScimResource.USERS)))));
    }

    @Test
    void createGroupTakesOverExistingDirectoryGroup() throws Exception {
        // The group exists without a SCIM id; createGroup adopts it and writes its new SCIM id
        // onto it.
        dm.addGroup(1L, new GroupTemplate("devs", 1L, GroupType.GROUP));
        String gid = repo.createGroup(new CreateGroupRequest("devs", Option.of("idp-g"), List.empty())).getCommonAttr().getId();
        assertEquals(gid, dm.findGroupWithAttributesByName(1L, "devs").getValue("ksso.scim.id"));
        assertEquals("devs", repo.getGroupById(gid).get().getDisplayName());
    }

    @Test
    void replaceUserClearsManagerAbsentFromRequest() throws Exception {
        // Replace is a full replace: a request without a manager must remove the stored manager
        // attribute, not keep it.
        String uid = repo.createUser(userRequest("anna", "idp-1", "boss")).getCommonAttr().getId();
        assertEquals("boss", dm.findUserWithAttributesByName(1L, "anna").getValue("ksso.scim.ue.managerId"));
        repo.replaceUser(new ReplaceUserRequest(uid, userRequest("anna", "idp-1", null)));
        assertNull(dm.findUserWithAttributesByName(1L, "anna").getValue("ksso.scim.ue.managerId"));
        assertTrue(repo.getUserById(uid).get().getEnterpriseAttr().getManagerId().isEmpty());
    }

    @Test
    void replaceGroupRefusesRenameToTakenName() throws Exception {
        // Renaming devs to the name of ops must fail and leave devs unchanged.
        String gid = createGroup("devs");
        createGroup("ops");
        assertSpiError(SpiError.GROUP_ALREADY_EXISTS,
                () -> repo.replaceGroup(new ReplaceGroupRequest(gid, new CreateGroupRequest("ops", Option.none(), List.empty()))));
        assertEquals("devs", repo.getGroupById(gid).get().getDisplayName());
    }

    @Test
    void updateMembershipsAppliesAddRemoveAndReplace() {
        String gid = createGroup("devs");
        String u1 = repo.createUser(userRequest("u1", null, null)).getCommonAttr().getId();
        String u2 = repo.createUser(userRequest("u2", null, null)).getCommonAttr().getId();
        String u3 = repo.createUser(userRequest("u3", null, null)).getCommonAttr().getId();

        // Requests in one batch apply in order: add u1 and u2, then remove u1, leaves {u2}.
        repo.updateMemberships(List.<MembershipRequest>of(
                new AddMembershipRequest(gid, List.of(u1, u2)), new RemoveMembershipRequest(gid, List.of(u1))));
        assertEquals(Set.of(u2), members(gid));
        repo.updateMemberships(List.of(new ReplaceMembersRequest(gid, List.of(u3))));
        assertEquals(Set.of(u3), members(gid));
        // The no-transaction variant applies the same way, adding u1 beside u3.
        repo.updateMembershipsNoTransaction(List.of(new AddMembershipRequest(gid, List.of(u1))));
        assertEquals(Set.of(u1, u3), members(gid));
    }

    @Test
    void addUsersOrGroupsToGroupAddsUsersAndNestedGroupOrNothingOnUnknownId() {
        String parent = createGroup("all");
        String child = createGroup("devs");
        String u1 = repo.createUser(userRequest("u1", null, null)).getCommonAttr().getId();
        String u2 = repo.createUser(userRequest("u2", null, null)).getCommonAttr().getId();

        // A single unknown id fails the call and adds nothing, even though u1 and child exist.
        assertSpiError(SpiError.USER_OR_GROUP_NOT_FOUND, () -> repo.addUsersOrGroupsToGroup(parent, List.of(u1, "missing", child)));
        assertEquals(Set.of(), members(parent));
        repo.addUsersOrGroupsToGroup(parent, List.of(u1, u2, child));
        // Group ids are accepted beside user ids, so child becomes a nested member of parent.
        assertEquals(Set.of(u1, u2, child), members(parent));
    }

    @Test
    void cacheFileWriteRefusedWhileFreshLockExistsAndTakesOverStaleLock() throws Exception {
        repo.createUser(userRequest("anna", null, null));
        File lock = new File(cacheFile + ".lock");
        File zip = new File(cacheFile.getAbsolutePath() + ".zip");
        // A fresh lock file stands for another writer holding the cache file.
        assertTrue(lock.createNewFile());

        // With a fresh lock present, no zip is written and the lock is left alone.
        repo.considerCacheFileWrite();
        assertFalse(zip.exists());
        assertTrue(lock.exists());

        // A lock backdated by five minutes counts as stale, so the write goes ahead, produces the
        // zip and removes the lock.
        assertTrue(lock.setLastModified(System.currentTimeMillis() - 5 * 60 * 1000));
        repo.considerCacheFileWrite();
        assertTrue(zip.exists());
        assertFalse(lock.exists());
    }

    @Test
    void firstStartLoadsDirectoryIntoCacheFileAndRestartReadsItBack() throws Exception {
        // Each new repository and cache manager acts as a separate start over the same directory
        // and cache file.
        String uid = repository(new ScimJiraHostApp(dm), new CacheManager(), true).createUser(userRequest("anna", null, null)).getCommonAttr().getId();
        String atlassianId = atlassianId("anna");

        // No zip exists yet, so this load reads the directory and writes the zip, whose first
        // entry holds anna's SCIM id.
        repository(new ScimJiraHostApp(dm), new CacheManager(), true).readAllUsersIntoCache(true);
        try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(cacheFile.getAbsolutePath() + ".zip"))) {
            assertNotNull(zip.getNextEntry());
            assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains(uid));
        }

        // with anna gone from the directory, only the file can bring her entry back
        dm.removeUser(1L, "anna");
        // A fresh cache manager starts empty, so the entry found below can only come from the zip.
        CacheManager restarted = new CacheManager();
        repository(new ScimJiraHostApp(dm), restarted, true).readAllUsersIntoCache(true);
        CachedUserAttributes fromFile = new UserAttributesCache(TENANT, restarted, cacheFile).getByAtlassianUserExternalId(atlassianId);
        assertNotNull(fromFile);
        assertEquals(uid, fromFile.getScimId());
    }

    @Test
    void considerCacheFileWriteRefreshesEntryCachedMoreThan24HoursAgo() throws Exception {
        String uid = repo.createUser(userRequest("anna", null, null)).getCommonAttr().getId();
        String atlassianId = atlassianId("anna");
        UserAttributesCache cache = new UserAttributesCache(TENANT, cacheManager, cacheFile);
        // 25 hours back puts every date past the 24-hour limit; the cached manager "stale" differs
        // from the directory, where anna has none.
        Date old = new Date(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        cache.put(atlassianId, new CachedUserAttributes(uid, Option.none(), old, old, old, Option.of("stale"), Option.none()));

        long before = System.currentTimeMillis();
        // Refreshing the entry from the directory resets its cached date to at least this moment
        // and drops the stale manager.
        repo.considerCacheFileWrite();
        CachedUserAttributes refreshed = cache.getByAtlassianUserExternalId(atlassianId);
        assertTrue(refreshed.getCachedDate().getTime() >= before);
        assertTrue(refreshed.getManagerId().isEmpty());
    }

    @Test
    void invalidationCallsDropOnlyTheNamedCacheEntries() throws Exception {
        // Creating the users caches the attributes of both of them.
        String uid1 = repo.createUser(userRequest("u1", null, null)).getCommonAttr().getId();
        String uid2 = repo.createUser(userRequest("u2", null, null)).getCommonAttr().getId();
        String ext1 = atlassianId("u1");
        String ext2 = atlassianId("u2");
        UserAttributesCache cache = new UserAttributesCache(TENANT, cacheManager, cacheFile);

        // Only ext1 is dropped; ext2 stays cached.
        repo.invalidateUserAttributeCache(ext1);
        assertNull(cache.getByAtlassianUserExternalId(ext1));
        assertNotNull(cache.getByAtlassianUserExternalId(ext2));

        repo.invalidateUserScimIdToUsernameCache(ext2); // attributes cached
        assertTrue(cache.getOptionalUsername(uid2).isEmpty());
        assertEquals("u1", cache.getUsername(uid1));
        repo.invalidateUserScimIdToUsernameCache(ext1); // attributes not cached: read from the directory
        assertTrue(cache.getOptionalUsername(uid1).isEmpty());

        // Clearing removes every key, not just the ones named above.
        repo.clearUserAttributeCache();
        assertTrue(cache.getKeys().isEmpty());
    }

    @Test
    void lookupExistingUserFromIdpExternalIdNeedsAnExactMatch() {
        repo.createUser(userRequest("anna", "idp-10", null));
        // idp-1 is a prefix of idp-10, so a prefix match would wrongly find anna.
        assertEquals("anna", repo.lookupExistingUserFromIdpExternalId("idp-10", 1L).getName());
        // an externalId that only starts another user's externalId finds nobody
        assertNull(repo.lookupExistingUserFromIdpExternalId("idp-1", 1L));
    }

    /**
     * Counts single and bulk group adds, then passes each call on so the membership is still made.
     */
    static class CountingDirectoryManager extends InMemoryDirectoryManager {
        int oneByOne;
        int bulk;

        CountingDirectoryManager() {
            super(1L);
        }

        @Override
        public synchronized void addUserToGroup(long directoryId, String userName, String groupName) throws DirectoryNotFoundException,
                UserNotFoundException, GroupNotFoundException, MembershipAlreadyExistsException {
            oneByOne++;
            super.addUserToGroup(directoryId, userName, groupName);
        }

        @Override
        public synchronized void addAllUsersToGroup(long directoryId, Collection<String> userNames, String groupName)
                throws DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException {
            bulk++;
            super.addAllUsersToGroup(directoryId, userNames, groupName);
        }
    }

    @Test
    void createGroupAddsUsersOneByOneOnlyOnConfluenceBelow613() {
        // Confluence 6.12.0 adds the two users with two single calls; 6.13.0, Jira and Bitbucket
        // use one bulk call.
        assertEquals(List.of(2, 0), groupAddCalls(d -> new ConfluenceScimHostApp(d, "6.12.0")));
        assertEquals(List.of(0, 1), groupAddCalls(d -> new ConfluenceScimHostApp(d, "6.13.0")));
        assertEquals(List.of(0, 1), groupAddCalls(ScimJiraHostApp::new));
        assertEquals(List.of(0, 1), groupAddCalls(BitbucketScimHostApp::new));
    }

    /** [addUserToGroup calls, addAllUsersToGroup calls] while createGroup adds two user members. */
    private List<Integer> groupAddCalls(Function<DirectoryManager, ScimHostApp> host) {
        CountingDirectoryManager counting = new CountingDirectoryManager();
        // Replaces the repo field, because members() below reads through repo and must see the
        // counting directory.
        repo = repository(host.apply(counting), new CacheManager(), true);
        List<ScimGroupMember> users = List.of("u1", "u2")
                .map(name -> new ScimGroupMember(repo.createUser(userRequest(name, null, null)).getCommonAttr().getId(), name, ScimResource.USERS));
        String gid = repo.createGroup(new CreateGroupRequest("devs", Option.none(), users)).getCommonAttr().getId();
        assertEquals(users.map(ScimGroupMember::getValue).toJavaSet(), members(gid));
        return List.of(counting.oneByOne, counting.bulk);
    }
}
