// Stand-in for the host's Crowd directory API: a condition on one property (exact match or prefix).
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

public final class PropertyRestriction<V> implements SearchRestriction {
    /**
     * Only two match modes exist here; Crowd's match modes also include others, such as CONTAINS.
     */
    public enum MatchMode {
        EXACTLY_MATCHES,
        STARTS_WITH
    }

    private final Property<V> property;
    private final MatchMode matchMode;
    private final V value;

    public PropertyRestriction(Property<V> property, MatchMode matchMode, V value) {
        this.property = property;
        this.matchMode = matchMode;
        this.value = value;
    }

    public Property<V> getProperty() {
        return property;
    }

    public MatchMode getMatchMode() {
        return matchMode;
    }

    public V getValue() {
        return value;
    }

    @Override
    public String toString() {
        return property + " " + matchMode + " '" + value + "'";
    }
}
