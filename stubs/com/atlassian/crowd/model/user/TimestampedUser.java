// Stand-in for the host's Crowd directory API: a user as the directory stores it.
package com.atlassian.crowd.model.user;

public interface TimestampedUser extends User {
}
