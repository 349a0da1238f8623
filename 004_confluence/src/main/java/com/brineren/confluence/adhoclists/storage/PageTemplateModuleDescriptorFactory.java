/*
 * Lets the plugin framework, through the Spring-scanner module-type export, build a
 * PageTemplateModuleDescriptor for each plugin descriptor element named "adhoc-template".
 */
package com.brineren.confluence.adhoclists.storage;

import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.osgi.external.ListableModuleDescriptorFactory;
import com.atlassian.plugin.osgi.external.SingleModuleDescriptorFactory;
import com.atlassian.plugin.spring.scanner.annotation.export.ModuleType;
import com.brineren.confluence.adhoclists.templates.PageTemplateModuleDescriptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ModuleType(ListableModuleDescriptorFactory.class)
public class PageTemplateModuleDescriptorFactory extends SingleModuleDescriptorFactory<PageTemplateModuleDescriptor>
{
    @Autowired
    public PageTemplateModuleDescriptorFactory(HostContainer hostContainer)
    {
        // The key must match that element name exactly, or such modules are not picked up; the
        // host container creates each descriptor instance.
        super(hostContainer, "adhoc-template", PageTemplateModuleDescriptor.class);
    }
}
