/*
 * Checks PATCH handling on groups and users. splitOutMembershipOp turns member operations on group
 * g1 into add, remove or replace membership requests and leaves other paths as plain operations.
 * Parsing and applyAll change a copy of the USER fixture along attribute paths and value filters.
 * The last test evaluates value filters directly through a JSON context.
 */
package com.valvotra.scim.patch;

import static org.junit.jupiter.api.Assertions.*;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.filter.FilterContextFactory;
import com.valvotra.scim.schema.evaluation.json.JsonContainerContext;
import com.valvotra.scim.schema.requests.AddMembershipRequest;
import com.valvotra.scim.schema.requests.MembershipRequest;
import com.valvotra.scim.schema.requests.RemoveMembershipRequest;
import com.valvotra.scim.schema.requests.ReplaceMembersRequest;
import com.valvotra.scim.schema.validation.ValidationError;

import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Validation;

import org.junit.jupiter.api.Test;

class PatchTest {

    /**
     * The fixture has two emails and a UTC lastModified, which the value-filter and date tests
     * below rely on.
     */
    private static final String USER = "{\"id\":\"1\",\"userName\":\"alice\",\"active\":true,"
            + "\"name\":{\"givenName\":\"Alice\",\"familyName\":\"Berg\"},"
            + "\"emails\":[{\"type\":\"work\",\"value\":\"a@work\",\"primary\":true},"
            + "{\"type\":\"home\",\"value\":\"a@home\",\"primary\":false}],"
            + "\"meta\":{\"lastModified\":\"2024-05-13T04:42:34Z\"}}";

    private static Object json(String value) {
        // Wraps the text in an object so that a bare string, array or object can be parsed as a
        // JSON value.
        return new JSONObject("{\"v\":" + value + "}").get("v");
    }

    private static Validation<Seq<ValidationError>, Either<PatchOperation, MembershipRequest>> split(
            PatchOperation.Type type, String path, String value) {
        // The path is passed both parsed and as raw text; a null value means the operation has
        // none.
        PatchOperation op = new PatchOperation(type, FilterContextFactory.parsePatchPath(path), path,
                value == null ? null : json(value));
        return op.splitOutMembershipOp("g1");
    }

    private static <T extends MembershipRequest> T membership(Class<T> type,
            Validation<Seq<ValidationError>, Either<PatchOperation, MembershipRequest>> result) {
        // The three-way fold reads the gid of whichever membership request came out, and it must
        // be g1.
        assertEquals("g1", result.get().get().fold(a -> a.gid, r -> r.gid, r -> r.gid));
        return assertInstanceOf(type, result.get().get());
    }

    /** Parses the operations of a PATCH body and applies them to USER. */
    private static Validation<Seq<ValidationError>, JSONObject> patch(String operations) {
        return PatchRequest.parse(Option.of(new JSONObject("{\"Operations\":" + operations + "}")))
                .flatMap(ops -> PatchRequest.applyAll(ops, new JSONObject(USER)));
    }

    @Test
    void addMembers() {
        // Entries with an empty value or no value are skipped: u1, "", display-only and u2 give
        // [u1, u2].
        assertEquals(List.of("u1", "u2"), membership(AddMembershipRequest.class, split(PatchOperation.Type.ADD, "members",
                "[{\"value\":\"u1\"},{\"value\":\"\"},{\"display\":\"x\"},{\"value\":\"u2\"}]")).uids);
        // When every entry is skipped, or the value is an object rather than an array, the split
        // is invalid.
        assertTrue(split(PatchOperation.Type.ADD, "members", "[{\"value\":\"\"},{\"display\":\"x\"}]").isInvalid());
        assertTrue(split(PatchOperation.Type.ADD, "members", "{\"value\":\"u1\"}").isInvalid());
    }

    @Test
    void removeMembers() {
        // A value filter on the path names the single member to remove.
        assertEquals(List.of("u1"), membership(RemoveMembershipRequest.class,
                split(PatchOperation.Type.REMOVE, "members[value eq \"u1\"]", null)).uids);
        assertEquals(List.of("u1", "u2"), membership(RemoveMembershipRequest.class,
                split(PatchOperation.Type.REMOVE, "members", "[{\"value\":\"u1\"},{\"value\":\"u2\"}]")).uids);
        // Remove on members with no value becomes a replace with an empty list, which drops every
        // member.
        assertEquals(List.empty(), membership(ReplaceMembersRequest.class,
                split(PatchOperation.Type.REMOVE, "members", null)).userIds);
    }

    @Test
    void replaceMembersAndOtherPaths() {
        assertEquals(List.of("u1"), membership(ReplaceMembersRequest.class,
                split(PatchOperation.Type.REPLACE, "members", "[{\"value\":\"u1\"}]")).userIds);
        // A non-array value for members is invalid.
        assertTrue(split(PatchOperation.Type.REPLACE, "members", "\"u1\"").isInvalid());
        // Other paths come back on the left as an ordinary patch operation.
        assertTrue(split(PatchOperation.Type.REPLACE, "displayName", "\"devs\"").get().isLeft());
    }

    @Test
    void appliesAlongPaths() {
        JSONObject user = patch("[{\"op\":\"replace\",\"path\":\"name.givenName\",\"value\":\"Al\"},"
                + "{\"op\":\"add\",\"path\":\"urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:manager.value\",\"value\":\"m1\"},"
                + "{\"op\":\"add\",\"path\":\"emails\",\"value\":[{\"type\":\"other\",\"value\":\"a@other\"}]}]").get();
        // Replacing name.givenName leaves its sibling familyName in place.
        assertEquals("Al", user.getJSONObject("name").getString("givenName"));
        assertEquals("Berg", user.getJSONObject("name").getString("familyName"));
        // The enterprise path creates the nested extension and manager objects.
        assertEquals("m1", user.getJSONObject("urn:ietf:params:scim:schemas:extension:enterprise:2.0:User")
                .getJSONObject("manager").getString("value"));
        JSONArray emails = (JSONArray) user.get("emails");
        // Add on a multi-valued attribute appends, so two emails become three and the new one sits
        // at index 2.
        assertEquals(3, emails.length());
        assertEquals("a@other", emails.getJSONObject(2).getString("value"));
    }

    @Test
    void appliesThroughValueFilter() {
        JSONObject user = patch("[{\"op\":\"replace\",\"path\":\"emails[type eq \\\"work\\\"].value\",\"value\":\"b@work\"},"
                + "{\"op\":\"remove\",\"path\":\"emails[type eq \\\"home\\\"]\"}]").get();
        JSONArray emails = (JSONArray) user.get("emails");
        // The remove drops the home email; the replace changed only the value of the work email
        // and kept its type.
        assertEquals(1, emails.length());
        assertEquals("b@work", emails.getJSONObject(0).getString("value"));
        assertEquals("work", emails.getJSONObject(0).getString("type"));
    }

    @Test
    void pathlessReplaceCopiesFieldsButKeepsId() {
        JSONObject user = patch("[{\"op\":\"replace\",\"value\":{\"id\":\"2\",\"userName\":\"bob\",\"displayName\":\"Bob\"}}]").get();
        // A replace with no path copies the given fields but keeps the existing id; fields it does
        // not name, such as name, stay.
        assertEquals("1", user.getString("id"));
        assertEquals("bob", user.getString("userName"));
        assertEquals("Bob", user.getString("displayName"));
        assertEquals("Alice", user.getJSONObject("name").getString("givenName"));
    }

    @Test
    void pathlessRemoveAndUnknownOpAreInvalid() {
        // Remove needs a path; an unknown op such as move is refused already at parse time.
        assertTrue(patch("[{\"op\":\"remove\"}]").isInvalid());
        assertTrue(PatchRequest.parse(Option.of(new JSONObject("{\"Operations\":[{\"op\":\"move\",\"path\":\"userName\"}]}"))).isInvalid());
    }

    @Test
    void valueFilterEvaluatesStringsBooleansAndDateTimes() {
        // USER is nested under "u" so that a "u[...]" path can run the filter against it; a match
        // gives a non-empty result.
        JsonContainerContext root = new JsonContainerContext(new JSONObject().put("u", new JSONObject(USER)));
        java.util.function.Predicate<String> holds = f -> root.getByValueSelectionFilter(FilterContextFactory.parsePatchPath("u[" + f + "]").expr()).nonEmpty();
        // eq and sw ignore case, so ALICE and AL match alice, while sw "lic" fails because lic is
        // not at the start.
        assertTrue(holds.test("userName eq \"ALICE\""));
        assertTrue(holds.test("userName sw \"AL\" and name.givenName co \"lic\""));
        assertFalse(holds.test("userName sw \"lic\""));
        assertTrue(holds.test("active eq true and not (active eq false)"));
        // False because active is true and name has no middleName.
        assertFalse(holds.test("active eq false or userName pr and name.middleName pr"));
        assertTrue(holds.test("meta.lastModified gt \"2024-01-01T00:00:00Z\""));
        assertFalse(holds.test("meta.lastModified lt \"2024-01-01T00:00:00Z\""));
        // the same instant written with another offset
        assertTrue(holds.test("meta.lastModified eq \"2024-05-13T06:42:34+02:00\""));
    }
}
