// Stand-in for the host type com.atlassian.confluence.util.ConfluenceVelocityResourceCache: the host's cache of
// parsed Velocity templates. The stand-in host parses templates on each use and caches none, so there is
// nothing to evict.
package com.atlassian.confluence.util;

public class ConfluenceVelocityResourceCache {
    public static void removeFromCaches(String templateName) {
        // no template cache in the stand-in host
    }
}
