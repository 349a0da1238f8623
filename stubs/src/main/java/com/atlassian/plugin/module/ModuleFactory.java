// Stand-in for the host type com.atlassian.plugin.module.ModuleFactory: creates the module object of a descriptor
// (the host's creates it in the plug-in's Spring context by autowiring).
package com.atlassian.plugin.module;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginParseException;

public interface ModuleFactory {
    <T> T createModule(String name, ModuleDescriptor<T> moduleDescriptor) throws PluginParseException;
}
