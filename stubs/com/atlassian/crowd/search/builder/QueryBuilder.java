// Stand-in for the host's Crowd directory API: builds entity and membership queries, e.g.
// queryFor(User.class, user()).with(r).startingAt(0).returningAtMost(ALL_RESULTS) or
// queryFor(String.class, group()).parentsOf(user()).withName("alice").returningAtMost(ALL_RESULTS).
// Each step returns a new builder.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

public final class QueryBuilder {
    private QueryBuilder() {
    }

    /**
     * @param returnType String.class for names, or the entity class (User, Group)
     */
    public static <T> PartialEntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity) {
        // Starts with a null restriction, where Crowd's own QueryBuilder starts with its
        // NullRestrictionImpl.INSTANCE, so a query made here can give null from
        // getSearchRestriction.
        return new PartialEntityQuery<>(returnType, entity, null, 0);
    }

    public static final class PartialEntityQuery<T> {
        private final Class<T> returnType;
        private final EntityDescriptor entity;
        private final SearchRestriction restriction;
        private final int startIndex;

        private PartialEntityQuery(Class<T> returnType, EntityDescriptor entity, SearchRestriction restriction,
                                   int startIndex) {
            this.returnType = returnType;
            this.entity = entity;
            this.restriction = restriction;
            this.startIndex = startIndex;
        }

        public PartialEntityQuery<T> with(SearchRestriction restriction) {
            return new PartialEntityQuery<>(returnType, entity, restriction, startIndex);
        }

        public PartialEntityQuery<T> startingAt(int startIndex) {
            return new PartialEntityQuery<>(returnType, entity, restriction, startIndex);
        }

        public EntityQuery<T> returningAtMost(int maxResults) {
            // Builds the query with no check on startIndex or maxResults, unlike Crowd's
            // EntityQuery, which rejects a negative startIndex and any maxResults other than a
            // positive number or ALL_RESULTS.
            return new EntityQuery<>(returnType, entity, restriction, startIndex, maxResults);
        }

        /** The entities returned are the direct members of the named entity. */
        public PartialMembershipQuery<T> childrenOf(EntityDescriptor entityToMatch) {
            return new PartialMembershipQuery<>(this, true, entityToMatch, null, startIndex);
        }

        /** The entities returned are the groups the named entity is a direct member of. */
        public PartialMembershipQuery<T> parentsOf(EntityDescriptor entityToMatch) {
            return new PartialMembershipQuery<>(this, false, entityToMatch, null, startIndex);
        }
    }

    public static final class PartialMembershipQuery<T> {
        private final PartialEntityQuery<T> entityQuery;
        private final boolean findChildren;
        private final EntityDescriptor entityToMatch;
        private final String nameToMatch;
        private final int startIndex;

        private PartialMembershipQuery(PartialEntityQuery<T> entityQuery, boolean findChildren,
                                       EntityDescriptor entityToMatch, String nameToMatch, int startIndex) {
            this.entityQuery = entityQuery;
            this.findChildren = findChildren;
            this.entityToMatch = entityToMatch;
            this.nameToMatch = nameToMatch;
            this.startIndex = startIndex;
        }

        public PartialMembershipQuery<T> withName(String nameToMatch) {
            return new PartialMembershipQuery<>(entityQuery, findChildren, entityToMatch, nameToMatch, startIndex);
        }

        public PartialMembershipQuery<T> startingAt(int startIndex) {
            return new PartialMembershipQuery<>(entityQuery, findChildren, entityToMatch, nameToMatch, startIndex);
        }

        public MembershipQuery<T> returningAtMost(int maxResults) {
            return new MembershipQuery<>(entityQuery.returnType, entityQuery.entity, findChildren, entityToMatch,
                    nameToMatch, entityQuery.restriction, startIndex, maxResults);
        }
    }
}
