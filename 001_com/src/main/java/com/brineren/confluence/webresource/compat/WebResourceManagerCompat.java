package com.brineren.confluence.webresource.compat;

/**
 * Version-neutral way to require a web resource, implemented by reflective adapters for each host
 * API.
 */
public interface WebResourceManagerCompat {

    /**
     * Confluence 9: com.atlassian.webresource.api.WebResourceManager#requireResource
     * Confluence 8: com.atlassian.plugin.webresource.WebResourceManager#requireResource
     */
    void requireResource(String resource);
}
