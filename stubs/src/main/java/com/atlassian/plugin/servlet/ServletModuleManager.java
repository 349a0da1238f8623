// Stand-in for the host type com.atlassian.plugin.servlet.ServletModuleManager: the servlets of the plug-ins, by
// the paths under /plugins/servlet they serve.
package com.atlassian.plugin.servlet;

import com.atlassian.plugin.servlet.descriptors.ServletModuleDescriptor;

public interface ServletModuleManager {
    void addServletModule(ServletModuleDescriptor descriptor);

    void removeServletModule(ServletModuleDescriptor descriptor);

}
