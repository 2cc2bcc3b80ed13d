// Stand-in for the host's Crowd directory API: a checked directory exception.
package com.atlassian.crowd.exception;

public class InvalidUserException extends Exception {
}
