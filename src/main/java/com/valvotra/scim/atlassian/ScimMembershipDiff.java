package com.valvotra.scim.atlassian;

import com.valvotra.scim.schema.vo.ScimMembership;

import io.vavr.collection.List;
import io.vavr.collection.Set;

/**
 * Compares existing and requested memberships by value (the referenced id): what to remove and
 * what to add.
 */
public class ScimMembershipDiff<T extends ScimMembership> {
    private final List<T> removals;
    private final List<T> adds;

    public ScimMembershipDiff(List<T> existing, List<T> requested) {
        Set<String> existingIds = existing.map(ScimMembership::getValue).toSet();
        Set<String> requestedIds = requested.map(ScimMembership::getValue).toSet();
        this.removals = existing.filter(m -> !requestedIds.contains(m.getValue()));
        this.adds = requested.filter(m -> !existingIds.contains(m.getValue()));
    }

    /**
     * Existing memberships whose id is not requested.
     */
    public List<T> getRemovals() {
        return removals;
    }

    /**
     * Requested memberships whose id does not exist yet.
     */
    public List<T> getAdds() {
        return adds;
    }
}
