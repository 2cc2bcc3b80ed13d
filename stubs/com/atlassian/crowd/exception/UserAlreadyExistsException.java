// Stand-in for the host's Crowd directory API: thrown when a username is already taken.
package com.atlassian.crowd.exception;

public class UserAlreadyExistsException extends Exception {
    private final String userName;

    public UserAlreadyExistsException(String userName) {
        super("User " + userName + " already exists");
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
