// Stand-in for the host's Crowd directory API: a search for users or groups.
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;

public final class EntityQuery<T> {
    /** As maxResults: no limit. */
    public static final int ALL_RESULTS = -1;

    private final Class<T> returnType;
    private final EntityDescriptor entityDescriptor;
    private final SearchRestriction searchRestriction;
    private final int startIndex;
    private final int maxResults;

    /**
     * @param returnType        String.class for names, or the entity class (User, Group)
     * @param searchRestriction null for no restriction
     */
    public EntityQuery(Class<T> returnType, EntityDescriptor entityDescriptor, SearchRestriction searchRestriction,
                       int startIndex, int maxResults) {
        this.returnType = returnType;
        this.entityDescriptor = entityDescriptor;
        this.searchRestriction = searchRestriction;
        this.startIndex = startIndex;
        this.maxResults = maxResults;
    }

    public Class<T> getReturnType() {
        return returnType;
    }

    /** Null when the query has no restriction. */
    public SearchRestriction getSearchRestriction() {
        return searchRestriction;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getMaxResults() {
        return maxResults;
    }

    @Override
    public String toString() {
        return "EntityQuery{entity=" + entityDescriptor
                + ", returnType=" + returnType.getSimpleName()
                + ", restriction=" + searchRestriction
                + ", startIndex=" + startIndex
                + ", maxResults=" + maxResults + "}";
    }
}
