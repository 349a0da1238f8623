package com.brineren.confluence.workflow.wrappers.caching;

/**
 * A named cache of the host.
 */
public interface Cache {
    String getName();

    Object get(Object key);

    void put(Object key, Object value);

    void remove(Object key);

    void removeAll();
}
