/*
 * Carries one SCIM PATCH operation: its type, parsed path, raw path text and value. It also
 * separates group-membership changes from ordinary attribute edits. `splitOutMembershipOp` checks
 * the raw path. When the path mentions members, `Type.fold` picks an add, remove or replace
 * membership request for the given group id. Any other operation is returned unchanged on the left
 * side of an `Either`. Malformed member values are reported as `ValidationError`s inside the
 * `Validation` instead of being thrown.
 */
package com.valvotra.scim.patch;

import com.atlassian.json.jsonorg.JSONArray;
import com.valvotra.scim.filter.ScimFilterParser;
import com.valvotra.scim.schema.requests.AddMembershipRequest;
import com.valvotra.scim.schema.requests.MembershipRequest;
import com.valvotra.scim.schema.requests.RemoveMembershipRequest;
import com.valvotra.scim.schema.requests.ReplaceMembersRequest;
import com.valvotra.scim.schema.validation.ValidationError;
import com.valvotra.scim.util.JsonUtils;

import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Either;
import io.vavr.control.Validation;

import java.util.Objects;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatchOperation {
    private static final Logger log = LoggerFactory.getLogger(PatchOperation.class);

    private final Type type;
    private final ScimFilterParser.PatchPathContext ppc;
    private final String rawPath;
    private final Object value;

    /**
     * `type` and `ppc` must be non-null; `rawPath` and `value` are stored without checks.
     */
    public PatchOperation(Type type, ScimFilterParser.PatchPathContext ppc, String rawPath, Object value) {
        this.type = Objects.requireNonNull(type);
        this.ppc = Objects.requireNonNull(ppc);
        this.rawPath = rawPath;
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public ScimFilterParser.PatchPathContext getPath() {
        return ppc;
    }

    public String getRawPath() {
        return rawPath;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Returns valid Left(this) for non-member paths, valid Right(request) for membership changes,
     * or invalid errors. The test is a plain substring match, so a path such as `members[value eq
     * "u1"]` also takes the membership branch.
     */
    public Validation<Seq<ValidationError>, Either<PatchOperation, MembershipRequest>> splitOutMembershipOp(String gid) {
        if (rawPath.contains("members")) {
            // `fold` runs exactly one of the three suppliers, the one matching this operation's
            // type.
            return type.fold(
                    () -> {
                        // add group members
                        if (value instanceof JSONArray) {
                            // Each object's "value" field is read; objects without it yield "" and
                            // are dropped. For example, `[{"value":"u1"},{"display":"x"}]` gives
                            // `["u1"]`.
                            List<String> values = JsonUtils.jsonObjectStream(value)
                                    .map(jsonObj -> jsonObj.optString("value", ""))
                                    .filter(value -> value.length() > 0)
                                    .toList();

                            // An add that names no user ids is rejected, unlike a replace, which
                            // accepts an empty list.
                            if (values.isEmpty()) {
                                return ValidationError.invalidAttributeSeq("value", "The 'value' field must contain an array with userids {value:<userId>}");
                            }

                            return Validation.valid(Either.right(new AddMembershipRequest(gid, values)));
                        } else {
                            return ValidationError.invalidAttributeSeq("value", "The 'value' field must contain an array with userids {value:<userId>}");
                        }
                    },
                    () -> {
                        // try to parse userid from path field
                        String userId = StringUtils.substringBefore(
                                StringUtils.substringAfter(
                                        rawPath,
                                        "value eq \""
                                ),
                                "\"]"
                        );


                        if (userId.isEmpty()) {
                            // try to parse user id from value field
                            List<String> values = JsonUtils.jsonObjectStream(value)
                                    .map(jsonObj -> jsonObj.optString("value", ""))
                                    .filter(value -> value.length() > 0)
                                    .toList();

                            // A remove that names no ids in either the path or the value becomes a
                            // `ReplaceMembersRequest` with an empty list rather than an error.
                            if (values.isEmpty()) {
                                return Validation.valid(Either.right(new ReplaceMembersRequest(gid, List.<String>empty())));
                            }

                            return Validation.valid(Either.right(new RemoveMembershipRequest(gid, values)));
                        } else {
                            return Validation.valid(Either.right(new RemoveMembershipRequest(gid, List.of(userId))));
                        }
                    },
                    () -> {
                        // A replace with an empty array is only logged, so an empty member list is
                        // passed on as the new membership.
                        if (value instanceof JSONArray) {
                            // replace group members
                            List<String> values = JsonUtils.jsonObjectStream(value)
                                    .map(jsonObj -> jsonObj.optString("value", ""))
                                    .filter(value -> value.length() > 0)
                                    .toList();

                            if (values.isEmpty()) {
                                log.debug("The 'value' field is empty");
                            }

                            return Validation.valid(Either.right(new ReplaceMembersRequest(gid, values)));
                        } else {
                            return ValidationError.invalidAttributeSeq("value", "The 'value' field must contain an array with userids {value:<userId>}");
                        }
                    }
            );
        } else {
            // Non-member operations pass through unchanged so the caller can apply them as
            // ordinary attribute patches.
            return Validation.valid(Either.left(this));
        }
    }

    @Override
    public String toString() {
        return "PatchOperation{" +
                "type=" + type +
                ", path='" + ppc.getText() + '\'' +
                ", value=" + value +
                '}';
    }

    /**
     * Each constant overrides `fold` to call only its own supplier, giving dispatch over the three
     * types without a switch. Because `fold` is abstract, any new constant must implement it.
     */
    public enum Type {
        ADD {
            @Override
            public <T> T fold(Supplier<T> onAdd, Supplier<T> onRemove, Supplier<T> onReplace) {
                return onAdd.get();
            }
        },
        REMOVE {
            @Override
            public <T> T fold(Supplier<T> onAdd, Supplier<T> onRemove, Supplier<T> onReplace) {
                return onRemove.get();
            }
        },
        REPLACE {
            @Override
            public <T> T fold(Supplier<T> onAdd, Supplier<T> onRemove, Supplier<T> onReplace) {
                return onReplace.get();
            }
        };

        public abstract <T> T fold(Supplier<T> onAdd, Supplier<T> onRemove, Supplier<T> onReplace);
    }
}
