// Stand-in for the host type com.atlassian.plugin.webresource.WebResourceManager: collects the web resources that the
// page being served needs (no JS/CSS is served here; the list can be read back).
package com.atlassian.plugin.webresource;

import java.util.LinkedHashSet;
import java.util.Set;

@standin.HostService({"webResourceManager"})
public class WebResourceManager {
    private static final ThreadLocal<Set<String>> REQUIRED = ThreadLocal.withInitial(LinkedHashSet::new);

    public void requireResource(String moduleCompleteKey) { REQUIRED.get().add(moduleCompleteKey); }

}
