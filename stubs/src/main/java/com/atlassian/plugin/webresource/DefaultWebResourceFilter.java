// Stand-in for the host type com.atlassian.plugin.webresource.DefaultWebResourceFilter: accepts JavaScript, style
// sheets and whole web-resource modules (plugin:module keys).
package com.atlassian.plugin.webresource;

public class DefaultWebResourceFilter implements WebResourceFilter {
    private final boolean debug;

    public DefaultWebResourceFilter() {
        this(false);
    }

    public DefaultWebResourceFilter(boolean debug) {
        this.debug = debug;
    }

    public boolean matches(String resourceName) {
        return resourceName.contains(":") || resourceName.endsWith(".js") || resourceName.endsWith(".css");
    }
}
