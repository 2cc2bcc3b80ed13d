// Stand-in for the host's Crowd directory API: thrown when a direct membership to be added is already there.
package com.atlassian.crowd.exception;

public class MembershipAlreadyExistsException extends Exception {
    public MembershipAlreadyExistsException(String childName, String groupName) {
        super(childName + " is already a direct member of group " + groupName);
    }
}
