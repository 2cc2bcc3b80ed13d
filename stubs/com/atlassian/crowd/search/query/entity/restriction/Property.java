// Stand-in for the host's Crowd directory API: a searchable property: a term key (such as the user
// name) or the key of an attribute.
package com.atlassian.crowd.search.query.entity.restriction;

public final class Property<V> {
    private final String propertyName;

    public Property(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public String toString() {
        return propertyName;
    }
}
