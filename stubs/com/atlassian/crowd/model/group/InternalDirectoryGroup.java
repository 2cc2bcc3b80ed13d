// Stand-in for the host's Crowd directory API: a group as the internal directory keeps it (what addGroup and findGroupByName give).
package com.atlassian.crowd.model.group;

public interface InternalDirectoryGroup extends Group {
}
