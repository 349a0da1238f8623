// Stand-in for the host type com.atlassian.confluence.event.events.plugin.PluginDisableEvent.
package com.atlassian.confluence.event.events.plugin;

public class PluginDisableEvent extends PluginEvent {
    public PluginDisableEvent(Object source, String pluginKey) { super(source, pluginKey); }
}
