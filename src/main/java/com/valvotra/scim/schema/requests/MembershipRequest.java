package com.valvotra.scim.schema.requests;

import java.util.function.Function;

/**
 * A change to a group's members: an add, a remove or a replace of all members.
 */
public interface MembershipRequest {
    <T> T fold(Function<AddMembershipRequest, T> onAdd,
               Function<RemoveMembershipRequest, T> onRemove,
               Function<ReplaceMembersRequest, T> onReplace);
}
