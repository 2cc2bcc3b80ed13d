// Stand-in for the host's Crowd directory API: the built-in searchable properties of groups.
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyUtils;

public final class GroupTermKeys {
    public static final Property<String> NAME = PropertyUtils.ofTypeString("name");

    private GroupTermKeys() {
    }
}
