// Stand-in for the host type com.atlassian.cache.CacheFactory: hands out named in-memory caches (one per name).
package com.atlassian.cache;

import standin.HostService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@HostService({"cacheFactory", "cacheManager"})
public class CacheFactory implements CacheManager {
    private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name) {
        return (Cache<K, V>) caches.computeIfAbsent(name, MapCache::new);
    }

    /** A cache that loads missing keys with the loader and drops entries not read within the settings' expiry. */
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        long expiry = settings == null || settings.getExpireAfterAccess() == null ? 0 : settings.getExpireAfterAccess();
        long writeExpiry = settings == null ? 0 : settings.getExpireAfterWrite();
        // When the settings name both a write expiry and an access expiry, this stub keeps only
        // the write expiry, whereas atlassian-cache applies both.
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> writeExpiry > 0 ? new ExpiringCache<>(n, loader, writeExpiry, false) : new ExpiringCache<>(n, loader, expiry));
    }

    public ManagedCache getManagedCache(String name) {
        Cache<?, ?> cache = caches.get(name);
        return cache instanceof ManagedCache ? (ManagedCache) cache : null;
    }

    private static class ExpiringCache<K, V> implements Cache<K, V>, ManagedCache {
        private final Map<K, Object[]> map = new ConcurrentHashMap<>();
        private final String name;
        private final CacheLoader<K, V> loader;
        private volatile long expiryMillis;
        private final boolean afterAccess;

        ExpiringCache(String name, CacheLoader<K, V> loader, long expiryMillis) {
            this(name, loader, expiryMillis, true);
        }

        /** Entries expire that long after their last read (afterAccess) or after they were written. */
        ExpiringCache(String name, CacheLoader<K, V> loader, long expiryMillis, boolean afterAccess) {
            this.name = name;
            this.loader = loader;
            this.expiryMillis = expiryMillis;
            this.afterAccess = afterAccess;
        }

        public String getName() { return name; }

        /** Only a cache whose entries lapse after their last read takes a new read expiry. */
        public boolean updateExpireAfterAccess(long expireAfter, java.util.concurrent.TimeUnit timeUnit) {
            if (!afterAccess) return false;
            expiryMillis = timeUnit.toMillis(expireAfter);
            return true;
        }

        private boolean expired(Object[] entry, long now) {
            return entry != null && expiryMillis > 0 && now - (Long) entry[1] > expiryMillis;
        }

        @SuppressWarnings("unchecked")
        public V get(K key) {
            long now = System.currentTimeMillis();
            Object[] entry = map.get(key);
            if (entry != null && expiryMillis > 0 && now - (Long) entry[1] > expiryMillis) {
                map.remove(key);
                entry = null;
            }
            if (entry == null) {
                V value = loader == null ? null : loader.load(key);
                if (value != null) map.put(key, new Object[]{value, now});
                return value;
            }
            if (afterAccess) entry[1] = now;
            return (V) entry[0];
        }

        @SuppressWarnings("unchecked")
        public synchronized V putIfAbsent(K key, V value) {
            long now = System.currentTimeMillis();
            Object[] entry = map.get(key);
            if (entry != null && !expired(entry, now)) return (V) entry[0];
            map.put(key, new Object[]{value, now});
            return null;
        }

        public boolean containsKey(K key) { return !expired(map.get(key), System.currentTimeMillis()) && map.containsKey(key); }

        public java.util.Collection<K> getKeys() {
            long now = System.currentTimeMillis();
            map.entrySet().removeIf(e -> expired(e.getValue(), now));
            return new java.util.ArrayList<>(map.keySet());
        }

        public void put(K key, V value) { map.put(key, new Object[]{value, System.currentTimeMillis()}); }

        public void remove(K key) { map.remove(key); }

        public void removeAll() { map.clear(); }
    }

    private static class MapCache<K, V> implements Cache<K, V> {
        private final Map<K, V> map = new ConcurrentHashMap<>();
        private final String name;

        MapCache(String name) { this.name = name; }

        public String getName() { return name; }

        public V get(K key) { return map.get(key); }

        public void put(K key, V value) { map.put(key, value); }

        public void remove(K key) { map.remove(key); }

        public void removeAll() { map.clear(); }

        public V putIfAbsent(K key, V value) { return map.putIfAbsent(key, value); }

        public boolean containsKey(K key) { return map.containsKey(key); }

        public java.util.Collection<K> getKeys() { return new java.util.ArrayList<>(map.keySet()); }
    }
}
