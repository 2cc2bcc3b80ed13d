package com.valvotra.scim.schema.requests;

import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.schema.validation.ValidationError;

import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Option;
import io.vavr.control.Validation;

/**
 * A group as sent in PUT /Groups/{id}: the full new state of the group with that id.
 */
public class ReplaceGroupRequest extends CreateGroupRequest {
    private final String id;

    public ReplaceGroupRequest(String id, CreateGroupRequest group) {
        super(group);
        this.id = id;
    }

    /**
     * An id in the body must be the id of the URL.
     */
    public static Validation<Seq<ValidationError>, ReplaceGroupRequest> fromJson(String id, Option<JSONObject> body) {
        String jsonId = body.map(json -> json.optString("id", id)).getOrElse(id);
        if (!id.equals(jsonId)) {
            return ValidationError.<ReplaceGroupRequest>resourceIdMismatch("id", id, jsonId).mapError(List::of);
        }
        return CreateGroupRequest.fromJson(body).map(group -> new ReplaceGroupRequest(id, group));
    }

    public String getId() {
        return id;
    }
}
