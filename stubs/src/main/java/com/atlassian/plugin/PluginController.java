// Stand-in for the host type com.atlassian.plugin.PluginController: enables and disables plug-in modules.
package com.atlassian.plugin;

import standin.HostService;

@HostService({"pluginController"})
public class PluginController {
    private final PluginAccessor pluginAccessor;

    public PluginController(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    public void enablePluginModule(String completeKey) {
        ModuleDescriptor<?> descriptor = pluginAccessor.getPluginModule(completeKey);
        if (descriptor != null) {
            // Only flips the descriptor; the real controller also publishes module enabled events.
            descriptor.enabled();
        }
    }

    public void disablePluginModule(String completeKey) {
        ModuleDescriptor<?> descriptor = pluginAccessor.getPluginModule(completeKey);
        if (descriptor != null) {
            descriptor.disabled();
        }
    }
}
