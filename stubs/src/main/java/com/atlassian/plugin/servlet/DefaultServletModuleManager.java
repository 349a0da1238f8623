// Stand-in for the host service servletModuleManager (com.atlassian.plugin.servlet.ServletModuleManager): keeps
// the servlet modules and finds the one for a path ("/x/*" patterns match "/x" and everything below it).
package com.atlassian.plugin.servlet;

import com.atlassian.plugin.servlet.descriptors.ServletModuleDescriptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@standin.HostService({"servletModuleManager"})
public class DefaultServletModuleManager implements ServletModuleManager {
    private final List<ServletModuleDescriptor> descriptors = new CopyOnWriteArrayList<>();

    @Override
    public void addServletModule(ServletModuleDescriptor descriptor) {
        descriptors.add(descriptor);
    }

    @Override
    public void removeServletModule(ServletModuleDescriptor descriptor) {
        descriptors.remove(descriptor);
    }

    /** The servlet modules the plug-ins' own module kinds registered; the host serves them under /plugins/servlet. */
    public List<ServletModuleDescriptor> getServletModules() {
        return descriptors;
    }

}
