// Stand-in for the host's cache: how a cache should behave. The stand-in records the
// settings and does not enforce them. A setting left out is null.
package com.atlassian.cache;

public final class CacheSettings {
    private final Boolean remote;
    private final Boolean replicateViaCopy;
    private final Boolean replicateAsynchronously;
    private final Long expireAfterAccessMillis;
    private final Long expireAfterWriteMillis;
    private final Integer maxEntries;

    CacheSettings(Boolean remote, Boolean replicateViaCopy, Boolean replicateAsynchronously,
                  Long expireAfterAccessMillis, Long expireAfterWriteMillis, Integer maxEntries) {
        this.remote = remote;
        this.replicateViaCopy = replicateViaCopy;
        this.replicateAsynchronously = replicateAsynchronously;
        this.expireAfterAccessMillis = expireAfterAccessMillis;
        this.expireAfterWriteMillis = expireAfterWriteMillis;
        this.maxEntries = maxEntries;
    }

    @Override
    public String toString() {
        return "CacheSettings{remote=" + remote
                + ", replicateViaCopy=" + replicateViaCopy
                + ", replicateAsynchronously=" + replicateAsynchronously
                + ", expireAfterAccessMillis=" + expireAfterAccessMillis
                + ", expireAfterWriteMillis=" + expireAfterWriteMillis
                + ", maxEntries=" + maxEntries + "}";
    }
}
