// Stand-in for the host's Crowd directory API: builds property restrictions: Restriction.on(property).exactlyMatching(value).
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction.MatchMode;

public final class Restriction {
    private Restriction() {
    }

    public static <V> RestrictionWithProperty<V> on(Property<V> property) {
        return new RestrictionWithProperty<>(property);
    }

    public static final class RestrictionWithProperty<V> {
        private final Property<V> property;

        private RestrictionWithProperty(Property<V> property) {
            this.property = property;
        }

        public PropertyRestriction<V> exactlyMatching(V value) {
            return new PropertyRestriction<>(property, MatchMode.EXACTLY_MATCHES, value);
        }

        /**
         * Only exact and prefix matches can be built here; Crowd's builder also offers other
         * matches, such as containing.
         */
        public PropertyRestriction<V> startingWith(V value) {
            return new PropertyRestriction<>(property, MatchMode.STARTS_WITH, value);
        }
    }
}
