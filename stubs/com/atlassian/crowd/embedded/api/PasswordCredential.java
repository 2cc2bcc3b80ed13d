// Stand-in for the host's Crowd directory API: a user's password. The stand-in keeps no passwords, so only NONE exists.
package com.atlassian.crowd.embedded.api;

public final class PasswordCredential {
    /** No password: the user cannot log in with one. */
    public static final PasswordCredential NONE = new PasswordCredential();

    private PasswordCredential() {
    }
}
