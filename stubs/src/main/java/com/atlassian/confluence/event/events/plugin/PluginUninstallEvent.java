// Stand-in for the host type com.atlassian.confluence.event.events.plugin.PluginUninstallEvent.
package com.atlassian.confluence.event.events.plugin;

public class PluginUninstallEvent extends PluginEvent {
    public PluginUninstallEvent(Object source, String pluginKey) { super(source, pluginKey); }
}
