// Stand-in for the host's Crowd directory API: the description of a group to be added.
package com.atlassian.crowd.model.group;

public class GroupTemplate implements Group {
    private final String name;

    /** The type is taken as the host takes it; the stand-in keeps only plain groups. */
    public GroupTemplate(String name, long directoryId, GroupType type) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
