// Stand-in for the host type com.atlassian.cache.CacheLoader: computes the value of a key missing from a cache.
package com.atlassian.cache;

public interface CacheLoader<K, V> {
    V load(K key);
}
