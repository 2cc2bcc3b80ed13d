/*
 * Turns a POST /Users JSON body into an immutable user value. fromJson checks the body, userName
 * and the two required name parts in that order and returns a one-element error list at the first
 * failure. It then picks one email, reads the enterprise manager in either of two shapes, and
 * collects groups, with defaults for every optional field. The protected copy constructor lets
 * ReplaceUserRequest wrap a user that fromJson has already parsed, and ScimJson writes users back
 * in the shape read here.
 */
package com.valvotra.scim.schema.requests;

import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.schema.validation.ValidationError;
import com.valvotra.scim.schema.vo.ScimName;
import com.valvotra.scim.schema.vo.ScimUserEnterpriseAttrs;
import com.valvotra.scim.schema.vo.ScimUserGroup;
import com.valvotra.scim.util.JsonUtils;

import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Option;
import io.vavr.control.Validation;

import org.apache.commons.lang3.StringUtils;

/**
 * A user as sent by the identity provider in POST /Users.
 */
public class CreateUserRequest {
    /**
     * Serves both as the key of the enterprise extension object in the body and as its schema URN
     * in the schemas list.
     */
    public static final String ENTERPRISE_SCHEMA = "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User";

    private final String userName;
    private final ScimName name;
    private final Option<String> email;
    private final Option<String> externalId;
    private final Option<String> userType;
    private final boolean active;
    private final ScimUserEnterpriseAttrs enterpriseAttrs;
    private final List<ScimUserGroup> groups;

    public CreateUserRequest(String userName,
                             ScimName name,
                             Option<String> email,
                             Option<String> externalId,
                             Option<String> userType,
                             boolean active,
                             ScimUserEnterpriseAttrs enterpriseAttrs,
                             List<ScimUserGroup> groups) {
        this.userName = userName;
        this.name = name;
        this.email = email;
        this.externalId = externalId;
        this.userType = userType;
        this.active = active;
        this.enterpriseAttrs = enterpriseAttrs;
        this.groups = groups;
    }

    protected CreateUserRequest(CreateUserRequest other) {
        this(other.userName, other.name, other.email, other.externalId, other.userType, other.active, other.enterpriseAttrs, other.groups);
    }

    /**
     * userName, name.givenName and name.familyName are required. The email is the primary one,
     * else the first; active defaults to true; the enterprise manager may be an object with a
     * value or the id itself.
     */
    public static Validation<Seq<ValidationError>, CreateUserRequest> fromJson(Option<JSONObject> body) {
        if (body.isEmpty()) {
            return ValidationError.emptyBody();
        }
        JSONObject json = body.get();
        String userName = json.optString("userName", "");
        if (StringUtils.isBlank(userName)) {
            return ValidationError.<CreateUserRequest>requiredAttributeMissing("userName").mapError(List::of);
        }
        // A missing name object becomes an empty one, so the loop below reports name.givenName as
        // missing rather than failing.
        JSONObject nameJson = Option.of(json.optJSONObject("name")).getOrElse(JSONObject::new);
        // givenName is checked first, and only the first missing part is reported.
        for (String required : List.of("givenName", "familyName")) {
            if (StringUtils.isBlank(nameJson.optString(required, null))) {
                return ValidationError.<CreateUserRequest>requiredAttributeMissing("name." + required).mapError(List::of);
            }
        }
        // formatted defaults to an empty string while the other parts default to null; displayName
        // is read from the top level of the body, not from name.
        ScimName name = new ScimName(
                nameJson.optString("formatted", ""),
                nameJson.optString("familyName", null),
                nameJson.optString("givenName", null),
                json.optString("displayName", null),
                nameJson.optString("middleName", null));
        List<JSONObject> emails = JsonUtils.jsonObjectStream(json.opt("emails")).toList();
        // Prefers the primary entry, else the first: with entries a and b where only b is primary
        // the result is b, and without a primary flag it is a. If the chosen entry has no value
        // the result is none, with no fallback to another entry.
        Option<String> email = emails.find(e -> e.optBoolean("primary"))
                .orElse(emails.headOption())
                .flatMap(e -> Option.of(e.optString("value", null)));
        // Takes a manager written as {"value":"42"} or as "42" itself; anything else that is not
        // an object becomes its String form, and a blank id, such as from an object without value,
        // gives none.
        Option<String> managerId = Option.of(json.optJSONObject(ENTERPRISE_SCHEMA))
                .flatMap(enterprise -> Option.of(enterprise.opt("manager")))
                .map(manager -> manager instanceof JSONObject ? ((JSONObject) manager).optString("value") : String.valueOf(manager))
                .filter(StringUtils::isNotBlank);
        // Group values default to an empty string and displays to null.
        List<ScimUserGroup> groups = JsonUtils.jsonObjectStream(json.opt("groups"))
                .map(group -> new ScimUserGroup(group.optString("value"), group.optString("display", null)))
                .toList();
        // active is true unless the body sets it; a missing externalId or userType becomes none.
        return Validation.valid(new CreateUserRequest(
                userName,
                name,
                email,
                Option.of(json.optString("externalId", null)),
                Option.of(json.optString("userType", null)),
                json.optBoolean("active", true),
                new ScimUserEnterpriseAttrs(managerId),
                groups));
    }

    public String getUserName() {
        return userName;
    }

    public ScimName getName() {
        return name;
    }

    public Option<String> getEmail() {
        return email;
    }

    public Option<String> getExternalId() {
        return externalId;
    }

    public Option<String> getUserType() {
        return userType;
    }

    public boolean isActive() {
        return active;
    }

    public ScimUserEnterpriseAttrs getEnterpriseAttrs() {
        return enterpriseAttrs;
    }

    public List<ScimUserGroup> getGroups() {
        return groups;
    }
}
