// Stand-in for the host's Crowd directory API: thrown for an unknown group name.
package com.atlassian.crowd.exception;

public class GroupNotFoundException extends Exception {
    private final String groupName;

    public GroupNotFoundException(String groupName) {
        super("Group " + groupName + " does not exist");
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }
}
