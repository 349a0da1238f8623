// Stand-in for the host type com.atlassian.plugin.webresource.WebResourceModuleDescriptor: a <web-resource> module,
// a named set of resources (scripts, styles, images) the pages can ask for.
package com.atlassian.plugin.webresource;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.Resources;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.elements.ResourceLocation;
import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.module.ModuleFactory;

import java.util.List;

import org.dom4j.Element;

public class WebResourceModuleDescriptor extends AbstractModuleDescriptor<Void> {
    protected Resources resources;

    public WebResourceModuleDescriptor(HostContainer hostContainer) {
        this(null, hostContainer);
    }

    public WebResourceModuleDescriptor(ModuleFactory moduleFactory, HostContainer hostContainer) {
        super(moduleFactory);
    }

    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        super.init(plugin, element);
        resources = Resources.fromXml(element);
    }

    public List<ResourceLocation> getResourceDescriptors() {
        return resources.getResourceDescriptors();
    }

    public ResourceLocation getResourceLocation(String type, String name) {
        return resources.getResourceLocation(type, name);
    }

    @Override
    public Void getModule() {
        return null;
    }
}
