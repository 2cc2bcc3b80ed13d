// Stand-in for the host's Crowd directory API: the built-in searchable properties of users.
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyUtils;

public final class UserTermKeys {
    public static final Property<String> USERNAME = PropertyUtils.ofTypeString("name");

    private UserTermKeys() {
    }
}
