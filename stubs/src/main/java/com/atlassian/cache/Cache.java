// Stand-in for the host type com.atlassian.cache.Cache: a named in-memory cache.
package com.atlassian.cache;

public interface Cache<K, V> {
    V get(K key);

    void put(K key, V value);

    void remove(K key);

    void removeAll();
}
