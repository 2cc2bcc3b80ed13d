// Stand-in for the host's Crowd directory API: a user of the directory.
package com.atlassian.crowd.model.user;

import com.atlassian.crowd.model.DirectoryEntity;

import java.security.Principal;

public interface User extends Principal, DirectoryEntity {
    @Override
    String getName();

    /** The directory's own immutable id of the user. */
    String getExternalId();

    String getFirstName();

    String getLastName();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();
}
