/*
 * Wraps the host application's directory manager and passes user and group searches straight to it
 * for a given directory id. Host subclasses use these pass-throughs as they are; the Confluence
 * one only adds a version check.
 */
package com.valvotra.scim.atlassian.hostapp;

import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.search.query.entity.EntityQuery;

import java.util.List;

/**
 * The host application the plug-in runs in, and its directory manager.
 */
public abstract class ScimHostApp {
    private final DirectoryManager directoryManager;

    protected ScimHostApp(DirectoryManager directoryManager) {
        this.directoryManager = directoryManager;
    }

    public DirectoryManager getDirectoryManager() {
        return directoryManager;
    }

    public <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException, OperationFailedException {
        // Directory-manager exceptions reach the caller unchanged, and the result type follows the
        // query's type parameter.
        return directoryManager.searchUsers(directoryId, query);
    }

    public <T> List<T> searchGroups(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException, OperationFailedException {
        return directoryManager.searchGroups(directoryId, query);
    }
}
