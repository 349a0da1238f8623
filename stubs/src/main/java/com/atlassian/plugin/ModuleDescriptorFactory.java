// Stand-in for the host type com.atlassian.plugin.ModuleDescriptorFactory: makes the descriptors of module kinds by element name.
package com.atlassian.plugin;

public interface ModuleDescriptorFactory {
    ModuleDescriptor<?> getModuleDescriptor(String type) throws PluginParseException, IllegalAccessException, InstantiationException, ClassNotFoundException;

    boolean hasModuleDescriptor(String type);

}
