/*
 * Sends SCIM requests over HTTP to a StandInHost server backed by an in-memory Crowd directory,
 * then checks both the JSON replies and the directory itself. JUnit makes a new instance per test,
 * so each test starts with its own directory, a new temp cache directory and a server started in
 * start and stopped in stop. The helpers build request bodies and reduce replies to sorted sets of
 * ids, so reply order never matters. Paths with a leading slash go to tenant t, version v2, while
 * raw paths reach malformed URLs.
 */
package com.valvotra.scim.atlassian;

import static org.junit.jupiter.api.Assertions.*;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.manager.directory.InMemoryDirectoryManager;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;

import java.io.*;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.*;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.*;
import java.util.zip.*;

import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInHost;

/** An identity provider's requests on users, groups and the attribute cache, through the servlet as the stand-in host serves it. */
class ScimServletTest {
    /**
     * Schema URN of the enterprise user extension, used both as a JSON key in user bodies and as
     * the prefix of extension filter and patch paths.
     */
    private static final String ENTERPRISE = "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User";
    /**
     * Expected first entry of schemas in every error reply checked by assertError.
     */
    private static final String ERROR = "urn:ietf:params:scim:api:messages:2.0:Error";

    /**
     * Handed to the server as its cache location, so cache files never carry over between tests.
     */
    @TempDir
    Path cacheDir;
    /**
     * Directory id 1 is used in every dm call. The same manager backs every server started within
     * one test, so its data survives the restarts in job14 and job15.
     */
    private final InMemoryDirectoryManager dm = new InMemoryDirectoryManager(1L);
    private final HttpClient http = HttpClient.newHttpClient();
    private Server server;
    private String root;
    /**
     * Ids returned by group(), used by members() to tag an id as Group rather than User.
     */
    private final Set<String> groupIds = new HashSet<>();

    /**
     * json is null when the reply has no body, e.g. a 204.
     */
    private record Res(int status, JSONObject json) {}

    @BeforeEach
    void start() throws Exception {
        start("jira", "");
    }

    @AfterEach
    void stop() throws Exception {
        // Stops whichever server was started last, including one restarted inside a test.
        server.stop();
    }

    private void start(String host, String version) throws Exception {
        // The server is started on port 0, and its actual port is read back through
        // StandInHost.port to build the base URL.
        server = StandInHost.start(0, StandInHost.hostApp(host, version, dm), cacheDir.toFile(), true);
        root = "http://127.0.0.1:" + StandInHost.port(server) + "/scim/";
    }

    private Res send(String method, String path, String body) throws Exception {
        // A leading slash puts the path under tenant t, version v2, so /Users becomes root +
        // t/v2/Users. Other paths are appended as given, so tests can send malformed URLs.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(root + (path.startsWith("/") ? "t/v2" + path : path)));
        // Content-Type is sent only when there is a body.
        if (body != null) {
            request.header("Content-Type", "application/scim+json");
        }
        HttpResponse<String> response = http.send(request.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body))
                .build(), BodyHandlers.ofString());
        // An empty reply body maps to null instead of failing to parse.
        return new Res(response.statusCode(), response.body().isEmpty() ? null : new JSONObject(response.body()));
    }

    private JSONObject ok(int status, String method, String path, String body) throws Exception {
        Res res = send(method, path, body);
        // The message supplier runs only on failure and shows the request with the reply.
        assertEquals(status, res.status, () -> method + " " + path + " " + body + " -> " + res.json);
        return res.json;
    }

    private JSONObject get(String path) throws Exception {
        return ok(200, "GET", path, null);
    }

    private JSONObject created(String path, String body) throws Exception {
        return ok(201, "POST", path, body);
    }

    private JSONArray search(String resource, String filter) throws Exception {
        // URL-encoding keeps the quotes and spaces of the filter intact; matches are read from the
        // Resources array.
        return get("/" + resource + "?filter=" + URLEncoder.encode(filter, StandardCharsets.UTF_8)).getJSONArray("Resources");
    }

    private Set<String> found(String resource, String filter) throws Exception {
        return set(search(resource, filter), "id");
    }

    private static JSONObject named(String userName) {
        // Supplies userName, givenName and familyName; job02 shows that a create fails without
        // userName or familyName.
        return new JSONObject().put("userName", userName).put("name", new JSONObject().put("givenName", userName).put("familyName", "Test"));
    }

    private String user(String userName) throws Exception {
        return created("/Users", named(userName).toString()).getString("id");
    }

    private String group(String name, String... members) throws Exception {
        String gid = created("/Groups", new JSONObject().put("displayName", name).put("members", members(members)).toString()).getString("id");
        // Recorded so later members() calls list this id with type Group.
        groupIds.add(gid);
        return gid;
    }

    private JSONArray members(String... ids) {
        JSONArray members = new JSONArray();
        for (String id : ids) {
            // An id never returned by group() is labelled User, including unknown ids like
            // no-such-user.
            members.put(new JSONObject().put("value", id).put("type", groupIds.contains(id) ? "Group" : "User"));
        }
        return members;
    }

    /** The given fields of each element, joined with ":". */
    private static Set<String> set(JSONArray array, String... keys) {
        // A TreeSet makes comparisons independent of reply order, and getString fails if an
        // element lacks a key.
        Set<String> set = new TreeSet<>();
        // With keys value and display, {"value":"G1","display":"staff"} becomes "G1:staff".
        array.forEach(e -> set.add(String.join(":", Arrays.stream(keys).map(((JSONObject) e)::getString).toList())));
        return set;
    }

    private static Set<String> values(JSONArray array) {
        return set(array, "value");
    }

    private static JSONObject op(String op, String path, Object value) {
        // org.json drops a key put with null, so a null value sends no value and a null path sends
        // no path, which are the forms used for remove and for whole-resource patches.
        return new JSONObject().put("op", op).put("path", path).put("value", value);
    }

    private static String ops(JSONObject... ops) {
        return new JSONObject().put("Operations", new JSONArray(ops)).toString();
    }

    private JSONObject patched(String path, JSONObject... ops) throws Exception {
        return ok(200, "PATCH", path, ops(ops));
    }

    private void assertError(int status, Res res) {
        assertEquals(status, res.status, () -> String.valueOf(res.json));
        // Error replies carry status as a string, hence String.valueOf.
        assertEquals(ERROR, res.json.getJSONArray("schemas").getString(0));
        assertEquals(String.valueOf(status), res.json.getString("status"));
    }

    private List<String> directoryUsers() throws Exception {
        // -1 asks Crowd for all results; the assertions compare against lists in name order.
        return dm.searchUsers(1L, QueryBuilder.queryFor(String.class, EntityDescriptor.user()).returningAtMost(-1));
    }

    private List<String> directoryGroups() throws Exception {
        return dm.searchGroups(1L, QueryBuilder.queryFor(String.class, EntityDescriptor.group()).returningAtMost(-1));
    }

    @Test
    void job01_readsPathAndBody() throws Exception {
        // Tenant and version with no resource give 400 invalidSyntax, while a wrong version or an
        // unknown resource gives 404.
        Res badPath = send("GET", "t/v2", null);
        assertError(400, badPath);
        assertEquals("invalidSyntax", badPath.json.getString("scimType"));
        assertError(404, send("GET", "t/v3/Users", null));
        assertError(404, send("GET", "t/v2/Things", null));
        assertError(400, send("POST", "/Users", "{not json"));
        // The body is 4,194,304 x characters plus 15 for the JSON around them, just over 4 MiB, so
        // it gets 413 and no user is made.
        assertError(413, send("POST", "/Users", "{\"userName\":\"" + "x".repeat(4 * 1024 * 1024) + "\"}"));
        assertTrue(directoryUsers().isEmpty());
    }

    @Test
    void job02_createsUser() throws Exception {
        String gid = group("staff");
        String managerId = user("boss");
        // One create sets scalars, name, an email, a manager through the extension and a group,
        // and each is read back below.
        JSONObject request = new JSONObject().put("userName", "alice").put("externalId", "idp-1").put("active", false)
                .put("userType", "Employee").put("name", new JSONObject().put("givenName", "Alice").put("familyName", "Berg"))
                .put("emails", new JSONArray().put(new JSONObject().put("value", "alice@example.com").put("primary", true)))
                .put(ENTERPRISE, new JSONObject().put("manager", new JSONObject().put("value", managerId)))
                .put("groups", new JSONArray().put(new JSONObject().put("value", gid)));
        JSONObject alice = created("/Users", request.toString());
        for (String key : List.of("userName", "externalId", "active", "userType", ENTERPRISE)) {
            // Scalars and the extension object are compared by their string form.
            assertEquals(String.valueOf(request.get(key)), String.valueOf(alice.get(key)), key);
        }
        assertEquals("Alice", alice.getJSONObject("name").getString("givenName"));
        assertEquals("Berg", alice.getJSONObject("name").getString("familyName"));
        assertEquals("alice@example.com", alice.getJSONArray("emails").getJSONObject(0).getString("value"));
        assertEquals(Set.of(gid), values(alice.getJSONArray("groups")));
        assertTrue(alice.getJSONObject("meta").has("created") && alice.getJSONObject("meta").has("lastModified"));

        // A missing userName, a missing familyName, a taken userName (409) and an unknown group id
        // each fail; the directory check at the end shows that none of them left a user behind.
        assertError(400, send("POST", "/Users", "{\"externalId\":\"idp-2\"}"));
        assertError(400, send("POST", "/Users", "{\"userName\":\"bob\",\"name\":{\"givenName\":\"Bob\"}}"));
        assertError(409, send("POST", "/Users", named("alice").toString()));
        assertError(400, send("POST", "/Users", named("bob").put("groups", new JSONArray().put(new JSONObject().put("value", "G-unknown"))).toString()));
        assertEquals(List.of("alice", "boss"), directoryUsers());
    }

    @Test
    void job03_linksExistingUserOnCreate() throws Exception {
        // A directory user with no SCIM attributes matches the create by userName and is linked,
        // not duplicated: its ksso.scim.id gets the returned id and its first name is updated.
        dm.addUser(1L, new UserTemplateWithAttributes("carol", 1L), PasswordCredential.NONE);
        JSONObject carol = created("/Users", "{\"userName\":\"carol\",\"name\":{\"givenName\":\"Carol\",\"familyName\":\"Lee\"}}");
        assertEquals(List.of("carol"), directoryUsers());
        UserWithAttributes stored = dm.findUserWithAttributesByName(1L, "carol");
        assertEquals(carol.getString("id"), stored.getValue("ksso.scim.id"));
        assertEquals("Carol", stored.getFirstName());

        // by externalId: the directory user the identity provider knows as idp-10 is renamed and taken over
        UserTemplateWithAttributes dave = new UserTemplateWithAttributes("dave", 1L);
        dave.setAttribute("ksso.scim.extId", "idp-10");
        // getExternalId is the directory's own id for the user, which must survive the rename
        // below.
        String atlassianId = dm.addUser(1L, dave, PasswordCredential.NONE).getExternalId();
        // A different externalId leaves dave untouched, so only an exact value matches.
        created("/Users", named("erik").put("externalId", "idp-1").toString()); // idp-1 is not idp-10
        assertEquals(List.of("carol", "dave", "erik"), directoryUsers());
        // A matching ksso.scim.extId makes this create take over dave and rename it to david,
        // keeping its directory external id and storing the new SCIM id.
        JSONObject david = created("/Users", "{\"userName\":\"david\",\"externalId\":\"idp-10\","
                + "\"name\":{\"givenName\":\"David\",\"familyName\":\"Berg\"}}");
        assertEquals(List.of("carol", "david", "erik"), directoryUsers());
        stored = dm.findUserWithAttributesByName(1L, "david");
        assertEquals(atlassianId, stored.getExternalId());
        assertEquals(david.getString("id"), stored.getValue("ksso.scim.id"));
    }

    @Test
    void job04_getsUser() throws Exception {
        String gid = group("staff");
        String uid = created("/Users", named("alice").put("groups", new JSONArray().put(new JSONObject().put("value", gid))).toString()).getString("id");
        JSONObject alice = get("/Users/" + uid);
        assertEquals(uid, alice.getString("id"));
        assertEquals("alice", alice.getString("userName"));
        // Group entries on a user carry the group's id as value and its displayName as display.
        assertEquals(Set.of(gid + ":staff"), set(alice.getJSONArray("groups"), "value", "display"));
        assertError(404, send("GET", "/Users/no-such-id", null));
    }

    @Test
    void job05_searchesUsers() throws Exception {
        String bob = created("/Users", named("bob").put("externalId", "idp-2").toString()).getString("id");
        String alice = created("/Users", named("alice").put("externalId", "idp-1")
                .put(ENTERPRISE, new JSONObject().put("manager", new JSONObject().put("value", bob))).toString()).getString("id");
        // Filters cover eq on userName, externalId, id and the extension's manager.value, combined
        // with or and and; an unknown attribute like title matches nothing rather than failing.
        assertEquals(Set.of(alice), found("Users", "userName eq \"alice\""));
        assertEquals(Set.of(bob), found("Users", "externalId eq \"idp-2\""));
        assertEquals(Set.of(bob), found("Users", "id eq \"" + bob + "\""));
        assertEquals(Set.of(alice), found("Users", ENTERPRISE + ":manager.value eq \"" + bob + "\""));
        assertEquals(Set.of(alice, bob), found("Users", "userName eq \"alice\" or externalId eq \"idp-2\""));
        assertEquals(Set.of(), found("Users", "userName eq \"alice\" and externalId eq \"idp-2\""));
        assertEquals(Set.of(), found("Users", "title eq \"x\""));
        // Of two users, startIndex 2 with count 1 echoes startIndex 2 and returns one resource
        // while totalResults still counts both. That resource is bob, who was created first, so
        // paging does not follow creation order.
        JSONObject page = get("/Users?startIndex=2&count=1");
        assertEquals(2, page.getInt("totalResults"));
        assertEquals(2, page.getInt("startIndex"));
        assertEquals(Set.of(bob), set(page.getJSONArray("Resources"), "id"));
        // userName eq without a value is a malformed filter and gives 400 invalidFilter.
        Res malformed = send("GET", "/Users?filter=" + URLEncoder.encode("userName eq", StandardCharsets.UTF_8), null);
        assertError(400, malformed);
        assertEquals("invalidFilter", malformed.json.getString("scimType"));
        // a directory user with a SCIM id but no created timestamp is left out, not a failed search
        UserTemplateWithAttributes partial = new UserTemplateWithAttributes("carol", 1L);
        partial.setAttribute("ksso.scim.id", "carol-id");
        dm.addUser(1L, partial, PasswordCredential.NONE);
        // carol has a SCIM id but no created time, so the or search returns only alice instead of
        // failing.
        assertEquals(Set.of(alice), found("Users", "userName eq \"alice\" or userName eq \"carol\""));
    }

    @Test
    void job06_replacesUser() throws Exception {
        String g1 = group("one");
        String g2 = group("two");
        String boss = user("boss");
        String uid = created("/Users", named("alice").put("groups", new JSONArray().put(new JSONObject().put("value", g1)))
                .put(ENTERPRISE, new JSONObject().put("manager", boss)).toString()).getString("id");
        // PUT replaces the whole resource: a new userName and name, groups moved from g1 to g2,
        // and the same directory user renamed rather than a second one added.
        ok(200, "PUT", "/Users/" + uid, new JSONObject().put("userName", "alicia").put("name", new JSONObject().put("givenName", "Alicia").put("familyName", "Berg"))
                .put("groups", new JSONArray().put(new JSONObject().put("value", g2))).toString());
        JSONObject alicia = get("/Users/" + uid);
        assertEquals("alicia", alicia.getString("userName"));
        assertEquals("Alicia", alicia.getJSONObject("name").getString("givenName"));
        assertEquals(Set.of(g2), values(alicia.getJSONArray("groups")));
        assertFalse(alicia.has(ENTERPRISE));
        assertEquals(List.of("alicia", "boss"), directoryUsers());
        // An id in the body that differs from the URL id gives 400, with a detail naming the
        // payload id.
        Res mismatch = send("PUT", "/Users/" + uid, "{\"id\":\"other\",\"userName\":\"alicia\"}");
        assertError(400, mismatch);
        assertTrue(mismatch.json.getString("detail").startsWith("id 'other' in payload"), mismatch.json::toString);
    }

    @Test
    void job07_patchesUser() throws Exception {
        String boss = user("boss");
        String uid = created("/Users", "{\"userName\":\"alice\",\"name\":{\"givenName\":\"Alice\",\"familyName\":\"Berg\"},"
                + "\"emails\":[{\"value\":\"alice@example.com\",\"type\":\"work\"}]}").getString("id");
        // One PATCH mixes a plain path, a sub-attribute path, a value-filtered multi-valued path,
        // an extension path and a path-less replace whose object is merged into the user.
        patched("/Users/" + uid, op("replace", "active", false), op("replace", "name.givenName", "Alicia"),
                op("replace", "emails[type eq \"work\"].value", "alicia@example.com"),
                op("add", ENTERPRISE + ":manager", new JSONObject().put("value", boss)),
                op("replace", null, new JSONObject().put("userType", "Contractor")));
        JSONObject alice = get("/Users/" + uid);
        assertFalse(alice.getBoolean("active"));
        assertEquals("Alicia", alice.getJSONObject("name").getString("givenName"));
        assertEquals("alicia@example.com", alice.getJSONArray("emails").getJSONObject(0).getString("value"));
        assertEquals(boss, alice.getJSONObject(ENTERPRISE).getJSONObject("manager").getString("value"));
        assertEquals("Contractor", alice.getString("userType"));
        // Once the only extension attribute is removed, the reply has no extension key at all.
        assertFalse(patched("/Users/" + uid, op("remove", ENTERPRISE + ":manager", null)).has(ENTERPRISE));
        // move is not an accepted op and gives 400.
        assertError(400, send("PATCH", "/Users/" + uid, ops(op("move", "active", true))));
    }

    @Test
    void job08_deletesUser() throws Exception {
        String uid = user("alice");
        // A 204 has no body, so json is null; deleting the same id again gives 404.
        assertEquals(204, send("DELETE", "/Users/" + uid, null).status);
        assertTrue(directoryUsers().isEmpty());
        assertError(404, send("GET", "/Users/" + uid, null));
        assertError(404, send("DELETE", "/Users/" + uid, null));
    }

    @Test
    void job09_createsGroup() throws Exception {
        String uid = user("alice");
        String child = group("child");
        // A group already in the directory is linked by displayName on create, not duplicated, and
        // gets the new SCIM id in ksso.scim.id.
        dm.addGroup(1L, new GroupTemplate("legacy", 1L, GroupType.GROUP));
        JSONObject legacy = created("/Groups", new JSONObject().put("displayName", "legacy").put("externalId", "idp-g")
                .put("members", members(uid, child)).toString());
        assertEquals("idp-g", legacy.getString("externalId"));
        assertEquals(Set.of(uid, child), values(legacy.getJSONArray("members")));
        assertEquals(List.of("child", "legacy"), directoryGroups());
        assertEquals(legacy.getString("id"), dm.findGroupWithAttributesByName(1L, "legacy").getValue("ksso.scim.id"));
        assertEquals(Set.of(uid, child), values(get("/Groups/" + legacy.getString("id")).getJSONArray("members")));
        // An unknown member id on create gives 400.
        assertError(400, send("POST", "/Groups", new JSONObject().put("displayName", "other").put("members", members("no-such-user")).toString()));
    }

    @Test
    void job10_getsAndSearchesGroups() throws Exception {
        String uid = user("alice");
        String child = group("child");
        String parent = group("parent", uid, child);
        JSONObject got = get("/Groups/" + parent);
        assertEquals("parent", got.getString("displayName"));
        // Member display is the userName for users and the displayName for groups, alongside their
        // type.
        assertEquals(Set.of("Group:child", "User:alice"), set(got.getJSONArray("members"), "type", "display"));
        JSONArray byName = search("Groups", "displayName eq \"parent\"");
        assertEquals(Set.of(parent), set(byName, "id"));
        // Search results carry the members array, not only the ids.
        assertEquals(Set.of(uid, child), values(byName.getJSONObject(0).getJSONArray("members")));
        assertEquals(Set.of(child), found("Groups", "id eq \"" + child + "\""));
        assertError(404, send("GET", "/Groups/G-unknown", null));
    }

    @Test
    void job11_replacesGroup() throws Exception {
        String alice = user("alice");
        String bob = user("bob");
        String gid = group("team", alice);
        group("taken");
        // Renaming onto another group's displayName is a 409 conflict.
        assertError(409, send("PUT", "/Groups/" + gid, "{\"displayName\":\"taken\"}"));
        // user members are resolved by their id
        ok(200, "PUT", "/Groups/" + gid, new JSONObject().put("displayName", "crew").put("members", members(bob)).toString());
        JSONObject crew = get("/Groups/" + gid);
        assertEquals("crew", crew.getString("displayName"));
        assertEquals(Set.of(bob), values(crew.getJSONArray("members")));
        // One unknown user among the members makes the whole PUT a 400.
        assertError(400, send("PUT", "/Groups/" + gid, new JSONObject().put("displayName", "crew").put("members", members(bob, "no-such-user")).toString()));
    }

    @Test
    void job12_patchesGroupMembership() throws Exception {
        String a = user("a");
        String b = user("b");
        String c = user("c");
        String path = "/Groups/" + group("team");
        // Each reply holds the membership after its op: add a and b, remove a by value filter,
        // replace with c, then remove all.
        assertEquals(Set.of(a, b), values(patched(path, op("add", "members", members(a, b))).getJSONArray("members")));
        assertEquals(Set.of(b), values(patched(path, op("remove", "members[value eq \"" + a + "\"]", null)).getJSONArray("members")));
        assertEquals(Set.of(c), values(patched(path, op("replace", "members", members(c))).getJSONArray("members")));
        assertEquals(Set.of(), values(patched(path, op("remove", "members", null)).getJSONArray("members")));
        // A rename through PATCH renames the directory group too, leaving a single group.
        assertEquals("crew", patched(path, op("replace", "displayName", "crew")).getString("displayName"));
        assertEquals(List.of("crew"), directoryGroups());
        // Here an unknown member gives 404, unlike the 400 of POST and PUT, and the next read
        // shows a was not added either, so the op applied nothing.
        assertError(404, send("PATCH", path, ops(op("add", "members", members(a, "no-such-user")))));
        assertEquals(Set.of(), values(get(path).getJSONArray("members")));
        // A path-less add takes an object whose members are added to the group.
        assertEquals(Set.of(a), values(patched(path, op("add", null, new JSONObject().put("members", members(a)))).getJSONArray("members")));
    }

    @Test
    void job13_deletesGroup() throws Exception {
        String gid = group("team", user("alice"));
        assertEquals(204, send("DELETE", "/Groups/" + gid, null).status);
        assertTrue(directoryGroups().isEmpty());
        // Deleting a group keeps its member user in the directory.
        assertEquals(List.of("alice"), directoryUsers());
        assertError(404, send("GET", "/Groups/" + gid, null));
        assertError(404, send("DELETE", "/Groups/" + gid, null));
    }

    @Test
    void job14_cacheFileWrittenReadBackAndRefreshed() throws Exception {
        String uid = created("/Users", named("alice").put("userType", "Employee").toString()).getString("id");
        // The cache file is named after tenant t and holds one zip entry of the same name without
        // .zip, whose JSON maps keys to per-user entries.
        File zip = new File(cacheDir.toFile(), "scim-user-attributes-t.zip");
        assertTrue(zip.isFile());
        // No lock file remains after the write.
        assertFalse(new File(cacheDir.toFile(), "scim-user-attributes-t.lock").exists());
        JSONObject cached;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            assertEquals("scim-user-attributes-t", in.getNextEntry().getName());
            cached = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertNull(in.getNextEntry());
        }
        // Only one user exists, so the first key is taken as that user's entry, and the scimId
        // check confirms it.
        String key = cached.keys().next();
        assertEquals(uid, cached.getJSONObject(key).getString("scimId"));

        // a cached entry from two days ago with a value only the file holds
        server.stop();
        cached.getJSONObject(key).put("userType", "FromFile").put("cached", System.currentTimeMillis() - 48 * 3600_000L);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("scim-user-attributes-t"));
            out.write(cached.toString().getBytes(StandardCharsets.UTF_8));
        }
        start("jira", "");
        // The first read after the restart serves the old file value; the second shows Employee
        // from the directory, so the entry was refreshed after being served once.
        assertEquals("FromFile", get("/Users/" + uid).getString("userType"));
        assertEquals("Employee", get("/Users/" + uid).getString("userType"));
        assertEquals("alice", get("/Users/" + uid).getString("userName"));
    }

    @Test
    void job15_hostKindsAddUserMembers() throws Exception {
        // Pairs of host kind and version; an empty version is passed on as given.
        String[][] hosts = {{"confluence", "6.12.4"}, {"confluence", "7.19.0"}, {"jira", ""}, {"bitbucket", ""}};
        String alice = user("alice");
        String bob = user("bob");
        // Each pass restarts the server as another host kind over the same directory, so alice and
        // bob persist and each host must add both as members of a new group.
        for (String[] host : hosts) {
            server.stop();
            start(host[0], host[1]);
            String gid = group(host[0] + host[1], alice, bob);
            assertEquals(Set.of(alice, bob), values(get("/Groups/" + gid).getJSONArray("members")), host[0] + host[1]);
        }
    }
}
