// Stand-in for the host type com.atlassian.upm.api.license.PluginLicenseManager: the app licence of one plug-in.
// The host makes one per plug-in (bean pluginLicenseManager in each plug-in context); it always answers "no licence".
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class PluginLicenseManager {
    private final String pluginKey;

    public PluginLicenseManager(String pluginKey) { this.pluginKey = pluginKey; }

    public Option<PluginLicense> getLicense() { return Option.none(); }

    public String getPluginKey() { return pluginKey; }
}
