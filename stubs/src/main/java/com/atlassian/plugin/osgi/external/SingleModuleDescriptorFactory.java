// Stand-in for the host type com.atlassian.plugin.osgi.external.SingleModuleDescriptorFactory: the factory of one
// module kind (element name and descriptor class); descriptors are made through the HostContainer.
package com.atlassian.plugin.osgi.external;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.hostcontainer.HostContainer;


public class SingleModuleDescriptorFactory<T extends ModuleDescriptor> implements ListableModuleDescriptorFactory {
    private final HostContainer hostContainer;
    private final String type;
    private final Class<T> moduleDescriptorClass;

    public SingleModuleDescriptorFactory(HostContainer hostContainer, String type, Class<T> moduleDescriptorClass) {
        this.hostContainer = hostContainer;
        this.type = type;
        this.moduleDescriptorClass = moduleDescriptorClass;
    }

    @Override
    public ModuleDescriptor<?> getModuleDescriptor(String type) throws PluginParseException {
        return hasModuleDescriptor(type) ? hostContainer.create(moduleDescriptorClass) : null;
    }

    @Override
    public boolean hasModuleDescriptor(String type) { return this.type.equals(type); }

    public String getType() { return type; }
}
