// Stand-in for the host's Crowd directory API: a group together with its attributes.
package com.atlassian.crowd.model.group;

import java.util.Set;

public interface GroupWithAttributes extends Group {
    /** The keys that have at least one value. */
    Set<String> getKeys();

    /** One value of the attribute, or null when the group does not have it. */
    String getValue(String key);
}
