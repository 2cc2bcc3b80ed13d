/*
 * A host-application variant that keeps the base class's directory-manager access unchanged.
 */
package com.valvotra.scim.atlassian.hostapp;

import com.atlassian.crowd.manager.directory.DirectoryManager;

public class ScimJiraHostApp extends ScimHostApp {
    public ScimJiraHostApp(DirectoryManager directoryManager) {
        super(directoryManager);
    }
}
