// Stand-in for the host type com.atlassian.cache.CacheManager: named caches, optionally with a loader for missing
// keys and settings (implemented by the host's CacheFactory, bean "cacheManager").
package com.atlassian.cache;

public interface CacheManager {
    <K, V> Cache<K, V> getCache(String name);

    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);

    /** The named cache's own settings, null when there is no such cache or its settings are fixed. */
    ManagedCache getManagedCache(String name);
}
