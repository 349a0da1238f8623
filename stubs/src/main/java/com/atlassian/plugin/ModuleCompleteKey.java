// Stand-in for the host type com.atlassian.plugin.ModuleCompleteKey: "pluginKey:moduleKey".
package com.atlassian.plugin;

public class ModuleCompleteKey {
    private final String pluginKey;
    private final String moduleKey;

    public ModuleCompleteKey(String completeKey) {
        // A colonless key gets an empty module key here; the real class throws.
        int colon = completeKey.indexOf(':');
        this.pluginKey = colon < 0 ? completeKey : completeKey.substring(0, colon);
        this.moduleKey = colon < 0 ? "" : completeKey.substring(colon + 1);
    }

    public ModuleCompleteKey(String pluginKey, String moduleKey) {
        this.pluginKey = pluginKey;
        this.moduleKey = moduleKey;
    }

    public String getPluginKey() { return pluginKey; }

    public String getModuleKey() { return moduleKey; }

    public String getCompleteKey() { return pluginKey + ":" + moduleKey; }

    @Override
    public String toString() { return getCompleteKey(); }
}
