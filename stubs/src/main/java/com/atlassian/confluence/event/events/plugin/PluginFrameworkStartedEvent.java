// Stand-in for the host type com.atlassian.confluence.event.events.plugin.PluginFrameworkStartedEvent: published
// once every plug-in has been started.
package com.atlassian.confluence.event.events.plugin;

public class PluginFrameworkStartedEvent {
    private final Object source;

    public PluginFrameworkStartedEvent(Object source) { this.source = source; }

    public Object getSource() { return source; }
}
