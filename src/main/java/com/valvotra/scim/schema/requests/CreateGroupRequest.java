/*
 * Turns a POST /Groups JSON body into an immutable group value. fromJson checks that a body is
 * present and that displayName is not blank, returning a one-element error list at the first
 * failure, then maps each entry of members to a ScimGroupMember. The protected copy constructor
 * lets ReplaceGroupRequest wrap a group that fromJson has already parsed.
 */
package com.valvotra.scim.schema.requests;

import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.ScimResource;
import com.valvotra.scim.schema.validation.ValidationError;
import com.valvotra.scim.schema.vo.ScimGroupMember;
import com.valvotra.scim.util.JsonUtils;

import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Option;
import io.vavr.control.Validation;

import org.apache.commons.lang3.StringUtils;

/**
 * A group as sent by the identity provider in POST /Groups.
 */
public class CreateGroupRequest {
    private final String displayName;
    private final Option<String> externalId;
    private final List<ScimGroupMember> members;

    public CreateGroupRequest(String displayName, Option<String> externalId, List<ScimGroupMember> members) {
        this.displayName = displayName;
        this.externalId = externalId;
        this.members = members;
    }

    protected CreateGroupRequest(CreateGroupRequest other) {
        this(other.displayName, other.externalId, other.members);
    }

    /**
     * displayName is required. A member of type "Group" is a nested group, any other a user.
     */
    public static Validation<Seq<ValidationError>, CreateGroupRequest> fromJson(Option<JSONObject> body) {
        if (body.isEmpty()) {
            return ValidationError.emptyBody();
        }
        JSONObject json = body.get();
        // Defaults to an empty string, so a missing displayName and a blank one fail the same
        // check below.
        String displayName = json.optString("displayName", "");
        if (StringUtils.isBlank(displayName)) {
            return ValidationError.<CreateGroupRequest>requiredAttributeMissing("displayName").mapError(List::of);
        }
        // Each member's value and display use optString without a default, so a missing one
        // becomes an empty string.
        List<ScimGroupMember> members = JsonUtils.jsonObjectStream(json.opt("members"))
                .map(member -> new ScimGroupMember(
                        member.optString("value"),
                        member.optString("display"),
                        ScimResource.GROUPS.typeString().equalsIgnoreCase(member.optString("type")) ? ScimResource.GROUPS : ScimResource.USERS))
                .toList();
        // The null default together with Option.of turns a missing externalId into none.
        return Validation.valid(new CreateGroupRequest(displayName, Option.of(json.optString("externalId", null)), members));
    }

    public String getDisplayName() {
        return displayName;
    }

    public Option<String> getExternalId() {
        return externalId;
    }

    public List<ScimGroupMember> getMembers() {
        return members;
    }
}
