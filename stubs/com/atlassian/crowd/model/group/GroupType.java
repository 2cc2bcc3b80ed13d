// Stand-in for the host's Crowd directory API: the kind of a group. The stand-in knows only plain groups.
package com.atlassian.crowd.model.group;

public enum GroupType {
    GROUP
}
