// Stand-in for the host's Crowd directory API: a search for the direct members (children) or the
// direct groups (parents) of one named user or group.
package com.atlassian.crowd.search.query.membership;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;

public final class MembershipQuery<T> {
    private final Class<T> returnType;
    private final EntityDescriptor entityToReturn;
    private final boolean findChildren;
    private final EntityDescriptor entityToMatch;
    private final String entityNameToMatch;
    private final SearchRestriction searchRestriction;
    private final int startIndex;
    private final int maxResults;

    /**
     * @param findChildren      true: the entities returned are members of the matched one;
     *                          false: the entities returned are the groups the matched one is in
     * @param searchRestriction restriction on the entities returned, null for none
     */
    public MembershipQuery(Class<T> returnType, EntityDescriptor entityToReturn, boolean findChildren,
                           EntityDescriptor entityToMatch, String entityNameToMatch,
                           SearchRestriction searchRestriction, int startIndex, int maxResults) {
        this.returnType = returnType;
        this.entityToReturn = entityToReturn;
        this.findChildren = findChildren;
        this.entityToMatch = entityToMatch;
        this.entityNameToMatch = entityNameToMatch;
        this.searchRestriction = searchRestriction;
        this.startIndex = startIndex;
        this.maxResults = maxResults;
    }

    public Class<T> getReturnType() {
        return returnType;
    }

    public EntityDescriptor getEntityToReturn() {
        return entityToReturn;
    }

    public boolean isFindChildren() {
        return findChildren;
    }

    public EntityDescriptor getEntityToMatch() {
        return entityToMatch;
    }

    public String getEntityNameToMatch() {
        return entityNameToMatch;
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
        return "MembershipQuery{" + entityToReturn + (findChildren ? " children of " : " parents of ")
                + entityToMatch + " '" + entityNameToMatch + "'"
                + ", returnType=" + returnType.getSimpleName()
                + ", restriction=" + searchRestriction
                + ", startIndex=" + startIndex
                + ", maxResults=" + maxResults + "}";
    }
}
