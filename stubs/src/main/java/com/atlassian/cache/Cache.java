// Stand-in for the host type com.atlassian.cache.Cache: a named in-memory cache.
package com.atlassian.cache;

public interface Cache<K, V> {
    String getName();

    V get(K key);

    void put(K key, V value);

    void remove(K key);

    void removeAll();

    /** Puts the value unless the key has one; answers the value it had (null when there was none). */
    V putIfAbsent(K key, V value);

    boolean containsKey(K key);

    java.util.Collection<K> getKeys();
}
