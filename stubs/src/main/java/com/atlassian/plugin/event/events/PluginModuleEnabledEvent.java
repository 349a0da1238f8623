// Stand-in for the host type com.atlassian.plugin.event.events.PluginModuleEnabledEvent: a module of a plug-in has
// been enabled.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.ModuleDescriptor;

public class PluginModuleEnabledEvent {
    private final ModuleDescriptor<?> module;

    public PluginModuleEnabledEvent(ModuleDescriptor<?> module) { this.module = module; }

    public ModuleDescriptor<?> getModule() { return module; }
}
