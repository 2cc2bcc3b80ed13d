// Stand-in for the host's Crowd directory API: anything kept in a directory (a user or a group).
package com.atlassian.crowd.model;

public interface DirectoryEntity {
    String getName();
}
