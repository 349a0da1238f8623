// Stand-in for the host type com.atlassian.cache.CacheSettings: how a cache keeps its entries (time to live after
// the last access, 0 for ever).
package com.atlassian.cache;

public class CacheSettings {
    private final long expireAfterAccessMillis;
    private final boolean local;

    CacheSettings(long expireAfterAccessMillis, boolean local) {
        this.expireAfterAccessMillis = expireAfterAccessMillis;
        this.local = local;
    }

    public Long getExpireAfterAccess() { return expireAfterAccessMillis; }

    public boolean getLocal() { return local; }
}
