// Stand-in for the host type com.atlassian.confluence.event.events.plugin.PluginInstallEvent.
package com.atlassian.confluence.event.events.plugin;

public class PluginInstallEvent extends PluginEvent {
    public PluginInstallEvent(Object source, String pluginKey) { super(source, pluginKey); }
}
