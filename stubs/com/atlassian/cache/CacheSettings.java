// Stand-in for the host's cache: how a cache should behave. The stand-in does not enforce the
// settings.
package com.atlassian.cache;

public final class CacheSettings {
    CacheSettings() {
    }
}
