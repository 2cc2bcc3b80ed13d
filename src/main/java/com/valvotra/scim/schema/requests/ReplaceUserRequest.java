package com.valvotra.scim.schema.requests;

import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.schema.validation.ValidationError;

import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Option;
import io.vavr.control.Validation;

/**
 * A user as sent in PUT /Users/{id}: the full new state of the user with that id.
 */
public class ReplaceUserRequest extends CreateUserRequest {
    private final String id;

    public ReplaceUserRequest(String id, CreateUserRequest user) {
        super(user);
        this.id = id;
    }

    /**
     * An id in the body must be the id of the URL.
     */
    public static Validation<Seq<ValidationError>, ReplaceUserRequest> fromJson(String id, Option<JSONObject> body) {
        String jsonId = body.map(json -> json.optString("id", id)).getOrElse(id);
        if (!id.equals(jsonId)) {
            return ValidationError.<ReplaceUserRequest>resourceIdMismatch("id", id, jsonId).mapError(List::of);
        }
        return CreateUserRequest.fromJson(body).map(user -> new ReplaceUserRequest(id, user));
    }

    public String getId() {
        return id;
    }
}
