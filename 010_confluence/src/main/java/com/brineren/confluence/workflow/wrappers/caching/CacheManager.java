package com.brineren.confluence.workflow.wrappers.caching;

/**
 * The caches of the host, by name.
 */
public interface CacheManager {
    Cache getCache(String name);
}
