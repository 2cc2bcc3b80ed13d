package com.valvotra.scim.schema.requests;

import io.vavr.collection.List;

import java.util.function.Function;

/**
 * Replaces all members of the group gid with the given users or nested groups, by SCIM id. An
 * empty list leaves the group without members.
 */
public class ReplaceMembersRequest implements MembershipRequest {
    public final String gid;
    public final List<String> userIds;

    public ReplaceMembersRequest(String gid, List<String> userIds) {
        this.gid = gid;
        this.userIds = userIds;
    }

    @Override
    public <T> T fold(Function<AddMembershipRequest, T> onAdd, Function<RemoveMembershipRequest, T> onRemove, Function<ReplaceMembersRequest, T> onReplace) {
        return onReplace.apply(this);
    }
}
