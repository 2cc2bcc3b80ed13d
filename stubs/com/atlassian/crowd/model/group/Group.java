// Stand-in for the host's Crowd directory API: a group of the directory.
package com.atlassian.crowd.model.group;

import com.atlassian.crowd.model.DirectoryEntity;

public interface Group extends DirectoryEntity {
}
