// Stand-in for the host type com.atlassian.cache.ManagedCache: a named cache whose expiry can change after it is made.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public interface ManagedCache {
    /** Entries now lapse that long after their last read; answers whether the cache took the change. */
    boolean updateExpireAfterAccess(long expireAfter, TimeUnit timeUnit);
}
