/*
 * A host-application variant that keeps the base class's directory-manager access unchanged.
 */
package com.valvotra.scim.atlassian.hostapp;

import com.atlassian.crowd.manager.directory.DirectoryManager;

public class BitbucketScimHostApp extends ScimHostApp {
    public BitbucketScimHostApp(DirectoryManager directoryManager) {
        super(directoryManager);
    }
}
