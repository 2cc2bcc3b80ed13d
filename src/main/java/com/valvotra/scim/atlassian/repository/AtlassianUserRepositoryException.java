/*
 * Pairs a repository failure with an SpiError. ScimServlet answers with that error's HTTP status
 * and uses the message as the SCIM detail, ahead of its generic 500 handling.
 */
package com.valvotra.scim.atlassian.repository;

import com.valvotra.scim.spi.SpiError;

/**
 * Unchecked, so that it can leave a transaction callback.
 */
public class AtlassianUserRepositoryException extends RuntimeException {
    private final SpiError error;

    public AtlassianUserRepositoryException(SpiError error, String message) {
        super(message);
        this.error = error;
    }

    public AtlassianUserRepositoryException(SpiError error, String message, Throwable cause) {
        super(message, cause);
        this.error = error;
    }

    public SpiError getError() {
        return error;
    }
}
