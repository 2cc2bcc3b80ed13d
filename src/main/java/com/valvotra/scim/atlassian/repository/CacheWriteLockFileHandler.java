package com.valvotra.scim.atlassian.repository;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A lock file beside the cache file keeps two writers of the same file apart. A lock older than
 * four minutes is taken to be left over from a writer that died, and is taken over.
 */
public final class CacheWriteLockFileHandler {
    private static final Logger log = LoggerFactory.getLogger(CacheWriteLockFileHandler.class);

    private static final long MAX_LOCK_AGE_MILLIS = TimeUnit.MINUTES.toMillis(4);

    private CacheWriteLockFileHandler() {}

    /**
     * @return true when the caller holds the lock
     */
    public static synchronized boolean createLockFile(String path) {
        File lockFile = new File(path);
        try {
            if (lockFile.createNewFile()) {
                return true;
            }
            if (System.currentTimeMillis() - lockFile.lastModified() < MAX_LOCK_AGE_MILLIS) {
                return false;
            }
            log.warn("Taking over stale lock file: " + path);
            return lockFile.setLastModified(System.currentTimeMillis());
        } catch (IOException e) {
            log.error("Could not create lock file: " + path, e);
            return false;
        }
    }

    public static synchronized void removeLockFile(String path) {
        if (!new File(path).delete()) {
            log.warn("Could not remove lock file: " + path);
        }
    }
}
