// Stand-in for the host type com.atlassian.confluence.event.events.plugin.PluginEvent: published when a plug-in is
// installed, enabled, disabled or removed.
package com.atlassian.confluence.event.events.plugin;

import com.atlassian.confluence.event.events.ConfluenceEvent;

public class PluginEvent extends ConfluenceEvent {
    private final String pluginKey;

    public PluginEvent(Object source, String pluginKey) {
        super(source);
        this.pluginKey = pluginKey;
    }

    public String getPluginKey() {
        return pluginKey;
    }
}
