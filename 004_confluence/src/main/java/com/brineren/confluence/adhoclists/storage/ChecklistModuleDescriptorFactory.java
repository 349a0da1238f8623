/*
 * Adds the adhoc-list module type: the @ModuleType export makes the plugin framework use this
 * factory for matching module elements, building a ChecklistModuleDescriptor for each.
 */
package com.brineren.confluence.adhoclists.storage;

import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.osgi.external.ListableModuleDescriptorFactory;
import com.atlassian.plugin.osgi.external.SingleModuleDescriptorFactory;
import com.atlassian.plugin.spring.scanner.annotation.export.ModuleType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ModuleType(ListableModuleDescriptorFactory.class)
public class ChecklistModuleDescriptorFactory
    extends SingleModuleDescriptorFactory<ChecklistModuleDescriptor> {
    @Autowired
    public ChecklistModuleDescriptorFactory(HostContainer hostContainer) {
        // Only elements named exactly adhoc-list match; the injected host container builds the
        // descriptor class, so its own dependencies can be injected too.
        super(hostContainer, "adhoc-list", ChecklistModuleDescriptor.class);
    }
}
