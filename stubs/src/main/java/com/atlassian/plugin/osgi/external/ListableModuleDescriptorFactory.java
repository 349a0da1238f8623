// Stand-in for the host type com.atlassian.plugin.osgi.external.ListableModuleDescriptorFactory: a
// ModuleDescriptorFactory that lists its descriptor classes.
package com.atlassian.plugin.osgi.external;

import com.atlassian.plugin.ModuleDescriptorFactory;


public interface ListableModuleDescriptorFactory extends ModuleDescriptorFactory {
}
