// Stand-in for the host type com.atlassian.plugin.PluginAccessor: the plug-ins the host loaded and their modules.
package com.atlassian.plugin;

import standin.HostService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

@HostService({"pluginAccessor"})
public class PluginAccessor {
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    /** Called by the host when it loads a plug-in. */
    public void addPlugin(Plugin plugin) { plugins.put(plugin.getKey(), plugin); }

    public Plugin getPlugin(String key) { return key == null ? null : plugins.get(key); }

    public Plugin getEnabledPlugin(String key) {
        Plugin plugin = getPlugin(key);
        return plugin != null && plugin.isEnabled() ? plugin : null;
    }

    public Collection<Plugin> getPlugins() { return new ArrayList<>(plugins.values()); }

    public Collection<Plugin> getEnabledPlugins() { return plugins.values().stream().filter(Plugin::isEnabled).collect(Collectors.toList()); }

    public boolean isPluginEnabled(String key) { return getEnabledPlugin(key) != null; }

    public ModuleDescriptor<?> getPluginModule(String completeKey) {
        int colon = completeKey == null ? -1 : completeKey.indexOf(':');
        Plugin plugin = colon < 0 ? null : getPlugin(completeKey.substring(0, colon));
        return plugin == null ? null : plugin.getModuleDescriptor(completeKey.substring(colon + 1));
    }

    public ModuleDescriptor<?> getEnabledPluginModule(String completeKey) {
        ModuleDescriptor<?> descriptor = getPluginModule(completeKey);
        return descriptor != null && descriptor.isEnabled() && descriptor.getPlugin().isEnabled() ? descriptor : null;
    }

    public boolean isPluginModuleEnabled(String completeKey) { return getEnabledPluginModule(completeKey) != null; }

    public <D extends ModuleDescriptor<?>> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClass) {
        List<D> found = new ArrayList<>();
        for (Plugin plugin : getEnabledPlugins()) {
            for (ModuleDescriptor<?> d : plugin.getModuleDescriptors()) {
                if (descriptorClass.isInstance(d) && d.isEnabled()) found.add(descriptorClass.cast(d));
            }
        }
        return found;
    }

    // Returns this class's own loader; the real accessor's loader reaches the classes and
    // resources of every plug-in.
    public ClassLoader getClassLoader() { return PluginAccessor.class.getClassLoader(); }
}
