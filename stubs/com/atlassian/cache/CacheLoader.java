// Stand-in for the host's cache: computes a missing value. The stand-in caches never call
// a loader (the plug-in passes none), so it declares nothing.
package com.atlassian.cache;

public interface CacheLoader<K, V> {
}
