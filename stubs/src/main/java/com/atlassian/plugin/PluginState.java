// Stand-in for the host type com.atlassian.plugin.PluginState: the life-cycle state of a plug-in.
package com.atlassian.plugin;

public enum PluginState {
    UNINSTALLED, INSTALLED, ENABLING, ENABLED, DISABLING, DISABLED, UNINSTALLING
}
