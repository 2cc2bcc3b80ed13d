// Stand-in for the host's cache: builds CacheSettings (recorded, not enforced).
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
    private Boolean remote;
    private Boolean replicateViaCopy;
    private Boolean replicateAsynchronously;
    private Long expireAfterAccessMillis;
    private Long expireAfterWriteMillis;
    private Integer maxEntries;

    /** Shared across the nodes of a cluster. */
    public CacheSettingsBuilder remote() {
        remote = true;
        return this;
    }

    public CacheSettingsBuilder replicateViaCopy() {
        replicateViaCopy = true;
        return this;
    }

    public CacheSettingsBuilder replicateAsynchronously() {
        replicateAsynchronously = true;
        return this;
    }

    public CacheSettingsBuilder expireAfterAccess(long duration, TimeUnit unit) {
        expireAfterAccessMillis = unit.toMillis(duration);
        return this;
    }

    public CacheSettingsBuilder expireAfterWrite(long duration, TimeUnit unit) {
        expireAfterWriteMillis = unit.toMillis(duration);
        return this;
    }

    public CacheSettingsBuilder maxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(remote, replicateViaCopy, replicateAsynchronously,
                expireAfterAccessMillis, expireAfterWriteMillis, maxEntries);
    }
}
