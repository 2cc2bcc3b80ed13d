// Stand-in for the host's cache: hands out named in-memory caches; the same name gives the same cache.
package com.atlassian.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheManager {
    private final Map<String, Cache<?, ?>> caches = new HashMap<>();

    /**
     * The loader is not used (the plug-in passes none), nor are the settings.
     */
    @SuppressWarnings("unchecked")
    public synchronized <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name, cacheName -> new Cache<K, V>());
    }
}
