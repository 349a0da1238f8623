// Stand-in for com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap (not served here): a
// thread-safe map bounded to a capacity that drops the least recently used entry when full.
package com.googlecode.concurrentlinkedhashmap;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

public class ConcurrentLinkedHashMap<K, V> extends AbstractMap<K, V> implements ConcurrentMap<K, V> {
    private final Map<K, V> map;

    private ConcurrentLinkedHashMap(final long capacity) {
        this.map = Collections.synchronizedMap(new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > capacity;
            }
        });
    }

    @Override
    public V get(Object key) {
        return map.get(key);
    }

    @Override
    public V put(K key, V value) {
        return map.put(key, value);
    }

    @Override
    public V remove(Object key) {
        return map.remove(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return map.entrySet();
    }

    @Override
    public V putIfAbsent(K key, V value) {
        synchronized (map) {
            V old = map.get(key);
            if (old == null) {
                map.put(key, value);
            }
            return old;
        }
    }

    @Override
    public boolean remove(Object key, Object value) {
        synchronized (map) {
            if (map.containsKey(key) && Objects.equals(map.get(key), value)) {
                map.remove(key);
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        synchronized (map) {
            if (map.containsKey(key) && Objects.equals(map.get(key), oldValue)) {
                map.put(key, newValue);
                return true;
            }
            return false;
        }
    }

    @Override
    public V replace(K key, V value) {
        synchronized (map) {
            return map.containsKey(key) ? map.put(key, value) : null;
        }
    }

    public static final class Builder<K, V> {
        private long capacity = Long.MAX_VALUE;

        public Builder<K, V> maximumWeightedCapacity(long capacity) {
            this.capacity = capacity;
            return this;
        }

        public ConcurrentLinkedHashMap<K, V> build() {
            return new ConcurrentLinkedHashMap<>(capacity);
        }
    }
}
