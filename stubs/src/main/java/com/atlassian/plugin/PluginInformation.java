// Stand-in for the host type com.atlassian.plugin.PluginInformation: the <plugin-info> of a descriptor.
package com.atlassian.plugin;

import java.util.HashMap;
import java.util.Map;

public class PluginInformation {
    private String version = "";
    private String description = "";
    private String vendorName = "";
    private String vendorUrl = "";
    private final Map<String, String> parameters = new HashMap<>();

    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    /**
     * Vendor name and URL have no getters here; the real class offers both.
     */
    public void setVendorName(String vendorName) { this.vendorName = vendorName; }
    public void setVendorUrl(String vendorUrl) { this.vendorUrl = vendorUrl; }
    public Map<String, String> getParameters() { return parameters; }
    public void addParameter(String key, String value) { parameters.put(key, value); }
}
