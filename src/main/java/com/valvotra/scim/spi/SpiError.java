package com.valvotra.scim.spi;

/**
 * Errors the user repository reports to the SCIM layer, each with its HTTP status.
 */
public enum SpiError {
    USER_NOT_FOUND(404),
    GROUP_NOT_FOUND(404),
    USER_OR_GROUP_NOT_FOUND(404),
    USER_ALREADY_EXISTS(409),
    GROUP_ALREADY_EXISTS(409),
    MEMBERSHIP_UNKNOWN_GID(400),
    MEMBERSHIP_UNKNOWN_UID(400);

    private final int httpStatus;

    SpiError(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public int getHttpStatus() {
        return httpStatus;
    }
}
