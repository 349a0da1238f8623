// Stand-in for the host type com.atlassian.cache.CacheSettingsBuilder: builds CacheSettings (one node here, so
// remote/replication choices change nothing).
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
    private long expireAfterAccessMillis;
    private long expireAfterWriteMillis;
    private boolean local;

    public CacheSettingsBuilder remote() { local = false; return this; }

    public CacheSettingsBuilder local() { local = true; return this; }

    public CacheSettingsBuilder replicateViaCopy() { return this; }

    public CacheSettingsBuilder expireAfterAccess(long duration, TimeUnit unit) {
        expireAfterAccessMillis = unit.toMillis(duration);
        return this;
    }

    public CacheSettingsBuilder expireAfterWrite(long duration, TimeUnit unit) {
        expireAfterWriteMillis = unit.toMillis(duration);
        return this;
    }

    /**
     * This stub ignores the size limit and never evicts entries for size, whereas atlassian-cache
     * uses it to bound the cache.
     */
    public CacheSettingsBuilder maxEntries(int maxEntries) { return this; }

    public CacheSettings build() { return new CacheSettings(expireAfterAccessMillis, local, expireAfterWriteMillis); }
}
