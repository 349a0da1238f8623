// Stand-in for the host type com.atlassian.cache.CacheSettings: how a cache keeps its entries (time to live after
// the last access, 0 for ever).
package com.atlassian.cache;

public class CacheSettings {
    private final long expireAfterAccessMillis;
    private final boolean local;
    private final long expireAfterWriteMillis;

    CacheSettings(long expireAfterAccessMillis, boolean local, long expireAfterWriteMillis) {
        this.expireAfterAccessMillis = expireAfterAccessMillis;
        this.local = local;
        this.expireAfterWriteMillis = expireAfterWriteMillis;
    }

    /** Time to live after the entry was written, 0 for ever. */
    public Long getExpireAfterWrite() { return expireAfterWriteMillis; }

    public Long getExpireAfterAccess() { return expireAfterAccessMillis; }

    public boolean getLocal() { return local; }
}
