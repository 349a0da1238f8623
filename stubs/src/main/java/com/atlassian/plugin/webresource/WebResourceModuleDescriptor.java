// Stand-in for the host type com.atlassian.plugin.webresource.WebResourceModuleDescriptor: a <web-resource> module,
// a named set of resources (scripts, styles, images) the pages can ask for.
package com.atlassian.plugin.webresource;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.Resources;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.module.ModuleFactory;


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

    @Override
    public Void getModule() {
        return null;
    }
}
