/*
 * Keeps workflow JSON strings in a cluster-wide cache under string keys. Entries are replicated to
 * other nodes by copy, capped at 1000, and expire 24 EVICTION_UNIT after being written. persist
 * never overwrites an existing key, and removeAll empties the cache on every node that shares it.
 */
package com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.infrastructure.persistence.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.contracts.WorkflowsStoreGateway;

import java.util.stream.Stream;

import org.springframework.stereotype.Component;

@Component
public class ClusterJsonCachedStoreGateway implements WorkflowsStoreGateway<String, String> {

    private final String CACHE_NAME = ClusterJsonCachedStoreGateway.class.getName() + "_FOR_MARKUP_ANALYTICS";
    private final Cache<String, String> cache;

    public ClusterJsonCachedStoreGateway(@ComponentImport CacheManager cacheManager) {

        CacheSettings clusterCacheSetting = new CacheSettingsBuilder()
                .remote()
                .replicateViaCopy()
                .maxEntries(1000)
                .expireAfterWrite(24, EVICTION_UNIT)
                .build();

        cache = cacheManager.getCache(CACHE_NAME, null, clusterCacheSetting);
    }

    @Override
    public boolean persist(String key, String workflow) {
        // putIfAbsent returns the value already present, so this returns true when the key existed
        // and the new workflow was not stored. It returns false when the workflow was stored.
        return cache.putIfAbsent(key, workflow) != null;
    }

    @Override
    public boolean keyExist(String key) {
        return cache.containsKey(key);
    }

    @Override
    public Stream<String> getAll() {
        // The last parallel/sequential call sets the mode for the whole pipeline, so this stream
        // runs sequentially. A key that expires after getKeys yields null from get.
        return cache.getKeys().parallelStream().map(cache::get).sequential();
    }

    @Override
    public void removeAll() {
        cache.removeAll();
    }
}
