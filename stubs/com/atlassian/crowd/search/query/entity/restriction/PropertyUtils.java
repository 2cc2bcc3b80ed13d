// Stand-in for the host's Crowd directory API: makes properties.
package com.atlassian.crowd.search.query.entity.restriction;

public final class PropertyUtils {
    private PropertyUtils() {
    }

    public static Property<String> ofTypeString(String propertyName) {
        return new Property<>(propertyName);
    }
}
