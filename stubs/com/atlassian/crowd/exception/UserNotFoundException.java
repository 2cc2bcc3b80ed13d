// Stand-in for the host's Crowd directory API: thrown for an unknown user.
package com.atlassian.crowd.exception;

public class UserNotFoundException extends Exception {
    private final String userName;

    public UserNotFoundException(String userName) {
        this(userName, "User " + userName + " does not exist");
    }

    private UserNotFoundException(String userName, String message) {
        super(message);
        this.userName = userName;
    }

    /** No user has this external id; getUserName() is then null. */
    public static UserNotFoundException forExternalId(String externalId) {
        return new UserNotFoundException(null, "No user with external id " + externalId);
    }

    public String getUserName() {
        return userName;
    }
}
