// Stand-in for the host type com.atlassian.plugin.webresource.WebResourceFilter: which web resources to include.
package com.atlassian.plugin.webresource;

public interface WebResourceFilter {
    boolean matches(String resourceName);
}
