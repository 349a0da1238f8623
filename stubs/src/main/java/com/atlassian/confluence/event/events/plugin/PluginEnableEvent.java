// Stand-in for the host type com.atlassian.confluence.event.events.plugin.PluginEnableEvent.
package com.atlassian.confluence.event.events.plugin;

public class PluginEnableEvent extends PluginEvent {
    public PluginEnableEvent(Object source, String pluginKey) { super(source, pluginKey); }
}
