// Stand-in for the host type com.atlassian.confluence.core.ContextPathHolder: the web context path of Confluence
// (empty: the host serves at the root).
package com.atlassian.confluence.core;

import standin.HostService;

@HostService({"contextPathHolder"})
public class ContextPathHolder {
    public String getContextPath() {
        return System.getProperty("standin.contextPath", "");
    }
}
