/*
 * Holds the result of comparing two maps: entries only on the left, only on the right, present on
 * both sides with different values, and identical on both sides.
 */
package com.brineren.confluence.util;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class MapDifferenceResult<K, V> {
    private final Map<K, V> onlyInLeft;
    private final Map<K, V> onlyInRight;
    /**
     * Each pair keeps the left value first and the right value second.
     */
    private final Map<K, Pair<V, V>> differingEntries;

    private final Map<K, V> commonEntries;

    public MapDifferenceResult(Map<K, V> onlyInLeft, Map<K, V> onlyInRight, Map<K, Pair<V, V>> differingEntries, Map<K, V> commonEntries) {
        this.onlyInLeft = onlyInLeft;
        this.onlyInRight = onlyInRight;
        this.differingEntries = differingEntries;
        this.commonEntries = commonEntries;
    }

    public Map<K, V> getOnlyInLeft() {
        return onlyInLeft;
    }

    public Map<K, V> getOnlyInRight() {
        return onlyInRight;
    }

    public Map<K, Pair<V, V>> getDifferingEntries() {
        return differingEntries;
    }

    public Map<K, V> getCommonEntries() {
        return commonEntries;
    }
}
