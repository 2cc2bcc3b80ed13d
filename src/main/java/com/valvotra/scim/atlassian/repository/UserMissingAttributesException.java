package com.valvotra.scim.atlassian.repository;

/**
 * A directory user lacks one of the SCIM attributes that a SCIM user needs.
 */
public class UserMissingAttributesException extends Exception {
    public UserMissingAttributesException(String message) {
        super(message);
    }
}
