// Stand-in for the host type com.atlassian.plugin.event.events.PluginEnabledEvent: published when a plug-in has
// been enabled.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginEnabledEvent {
    private final Plugin plugin;

    public PluginEnabledEvent(Plugin plugin) { this.plugin = plugin; }

    public Plugin getPlugin() { return plugin; }
}
