// Stand-in for the host type com.atlassian.plugin.Plugin: a loaded plug-in (implemented by standin.HostPlugin).
package com.atlassian.plugin;

import java.io.InputStream;
import java.util.Collection;

public interface Plugin {
    String getKey();

    String getName();

    PluginInformation getPluginInformation();

    PluginState getPluginState();

    Collection<ModuleDescriptor<?>> getModuleDescriptors();

    ModuleDescriptor<?> getModuleDescriptor(String key);

    InputStream getResourceAsStream(String name);

    ClassLoader getClassLoader();

    <T> Class<T> loadClass(String className, Class<?> callingClass) throws ClassNotFoundException;

    void enable();

    void disable();

    boolean isEnabled();
}
