// Stand-in for the host's cache: one named in-memory map. The settings are not enforced:
// nothing expires, nothing is evicted, nothing is replicated. A null key reads as
// absent and removing it does nothing.
package com.atlassian.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cache<K, V> {
    private final Map<K, V> entries = new ConcurrentHashMap<>();

    /** The value, or null when the key is absent. */
    public V get(K key) {
        return key == null ? null : entries.get(key);
    }

    /** Key and value must not be null. */
    public void put(K key, V value) {
        entries.put(key, value);
    }

    public void remove(K key) {
        if (key != null) {
            entries.remove(key);
        }
    }

    public void removeAll() {
        entries.clear();
    }

    /** A copy of the keys present now. */
    public Collection<K> getKeys() {
        return new ArrayList<>(entries.keySet());
    }

    public boolean containsKey(K key) {
        return key != null && entries.containsKey(key);
    }
}
