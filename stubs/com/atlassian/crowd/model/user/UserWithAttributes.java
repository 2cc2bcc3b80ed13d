// Stand-in for the host's Crowd directory API: a user together with its attributes.
package com.atlassian.crowd.model.user;

import java.util.Set;

public interface UserWithAttributes extends User {
    /** The keys that have at least one value. */
    Set<String> getKeys();

    /** One value of the attribute, or null when the user does not have it. */
    String getValue(String key);
}
