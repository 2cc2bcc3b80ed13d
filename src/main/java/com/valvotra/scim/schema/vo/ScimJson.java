/*
 * Builds SCIM 2.0 JSON for users and groups. Both start from common, which sets schemas, id,
 * externalId and meta, and then add their own attributes. Users get an emails array only when an
 * email is set and the enterprise extension only when a manager is set, both shaped so that
 * CreateUserRequest.fromJson picks them up again.
 */
package com.valvotra.scim.schema.vo;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.schema.requests.CreateUserRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes users and groups as SCIM 2.0 JSON, in the form the request classes read back.
 */
public final class ScimJson {
    public static final String USER_SCHEMA = "urn:ietf:params:scim:schemas:core:2.0:User";
    public static final String GROUP_SCHEMA = "urn:ietf:params:scim:schemas:core:2.0:Group";

    private ScimJson() {}

    /**
     * The email is written as the primary work email; the enterprise extension only when a
     * manager is set.
     */
    public static JSONObject user(ScimUser user) {
        // Called first, because it creates the schemas array that the enterprise branch appends
        // to.
        JSONObject json = common(user, USER_SCHEMA);
        json.put("userName", user.getUserName());
        ScimName name = user.getName();
        // Without a name, neither the name object nor displayName is written.
        if (name != null) {
            json.put("name", new JSONObject()
                    .put("formatted", name.getFormatted())
                    .put("familyName", name.getFamilyName().getOrNull())
                    .put("givenName", name.getGivenName().getOrNull())
                    .put("middleName", name.getMiddleName().getOrNull()));
            json.put("displayName", name.getDisplayName());
        }
        // A single entry marked primary, which CreateUserRequest picks first when it reads the
        // body back.
        if (StringUtils.isNotEmpty(user.getEmail())) {
            json.put("emails", new JSONArray().put(new JSONObject()
                    .put("value", user.getEmail())
                    .put("type", "work")
                    .put("primary", true)));
        }
        json.put("active", user.isActive());
        if (user.getUserType() != null) {
            json.put("userType", user.getUserType().getOrNull());
        }
        // Always written, as an empty array when the user has no groups.
        JSONArray groups = new JSONArray();
        user.getGroups().forEach(group -> groups.put(new JSONObject()
                .put("value", group.getValue())
                .put("display", group.getDisplay())));
        json.put("groups", groups);
        if (user.getEnterpriseAttr() != null && user.getEnterpriseAttr().isDefined()) {
            // Relies on common having created schemas; the extension URN is added after the core
            // schema.
            json.getJSONArray("schemas").put(CreateUserRequest.ENTERPRISE_SCHEMA);
            // The manager is written as an object with value, the first of the two shapes
            // CreateUserRequest accepts.
            json.put(CreateUserRequest.ENTERPRISE_SCHEMA, new JSONObject()
                    .put("manager", new JSONObject().put("value", user.getEnterpriseAttr().getManagerId().get())));
        }
        return json;
    }

    public static JSONObject group(ScimGroup group) {
        JSONObject json = common(group, GROUP_SCHEMA);
        json.put("displayName", group.getDisplayName());
        JSONArray members = new JSONArray();
        group.getMembers().forEach(member -> members.put(new JSONObject()
                .put("value", member.getValue())
                .put("display", member.getDisplay())
                .put("type", member.getType())));
        json.put("members", members);
        return json;
    }

    private static JSONObject common(ScimObject resource, String schema) {
        ScimCommonAttr common = resource.getCommonAttr();
        // In the json.org API a put with a null value removes the key, so a missing externalId is
        // left out. created and lastModified are written as their toString text.
        return new JSONObject()
                .put("schemas", new JSONArray().put(schema))
                .put("id", common.getId())
                .put("externalId", common.getExternalId().getOrNull())
                .put("meta", new JSONObject()
                        .put("resourceType", resource.getResourceType().typeString())
                        .put("created", common.getCreated().toString())
                        .put("lastModified", common.getLastModified().toString()));
    }
}
