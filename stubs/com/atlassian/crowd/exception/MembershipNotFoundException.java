// Stand-in for the host's Crowd directory API: thrown when a direct membership to be removed is not there.
package com.atlassian.crowd.exception;

public class MembershipNotFoundException extends Exception {
    public MembershipNotFoundException(String childName, String groupName) {
        super(childName + " is not a direct member of group " + groupName);
    }
}
