// Stand-in for the host type com.atlassian.plugin.ModuleDescriptor: one module element of a plug-in descriptor.
package com.atlassian.plugin;

import org.dom4j.Element;

import java.util.Map;

public interface ModuleDescriptor<T> {
    String getKey();

    String getCompleteKey();

    String getPluginKey();

    String getName();

    String getDescription();

    String getI18nNameKey();

    Class<T> getModuleClass();

    T getModule();

    Plugin getPlugin();

    Map<String, String> getParams();

    boolean isEnabled();

    void init(Plugin plugin, Element element) throws PluginParseException;

    void enabled();

    void disabled();
}
