// Stand-in for the host type com.atlassian.plugin.descriptors.AbstractModuleDescriptor: base of module descriptors;
// init reads key, name, class, description and <param>s of the element.
package com.atlassian.plugin.descriptors;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;
import org.dom4j.Element;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractModuleDescriptor<T> implements ModuleDescriptor<T> {
    protected final ModuleFactory moduleFactory;
    protected Plugin plugin;
    protected String key;
    protected String name;
    protected String description;
    protected String i18nNameKey;
    protected String moduleClassName;
    protected Class<T> moduleClass;
    protected Element element;
    private final Map<String, String> params = new LinkedHashMap<>();
    private boolean enabled;

    protected AbstractModuleDescriptor(ModuleFactory moduleFactory) { this.moduleFactory = moduleFactory; }

    @Override
    @SuppressWarnings("unchecked")
    public void init(Plugin plugin, Element element) throws PluginParseException {
        this.plugin = plugin;
        this.element = element;
        // A missing key attribute is accepted here and leaves key null, so the complete key ends
        // in ":null"; the real base class rejects it with PluginParseException.
        this.key = element.attributeValue("key");
        this.name = element.attributeValue("name");
        this.i18nNameKey = element.attributeValue("i18n-name-key");
        this.moduleClassName = element.attributeValue("class");
        Element desc = element.element("description");
        this.description = desc == null ? null : desc.getTextTrim();
        for (Element param : element.elements("param")) {
            String value = param.attributeValue("value");
            params.put(param.attributeValue("name"), value != null ? value : param.getTextTrim());
        }
        if (moduleClassName != null) {
            try {
                moduleClass = (Class<T>) plugin.loadClass(moduleClassName, getClass());
            } catch (ClassNotFoundException e) {
                throw new PluginParseException("Module class not found: " + moduleClassName, e);
            }
        }
    }

    @Override public String getKey() { return key; }
    @Override public String getCompleteKey() { return getPluginKey() + ":" + key; }
    @Override public String getPluginKey() { return plugin == null ? null : plugin.getKey(); }
    @Override public String getName() { return name; }
    @Override public String getDescription() { return description; }
    @Override public String getI18nNameKey() { return i18nNameKey; }
    @Override public Class<T> getModuleClass() { return moduleClass; }
    @Override public Plugin getPlugin() { return plugin; }
    @Override public Map<String, String> getParams() { return params; }
    public Element getElement() { return element; }
    @Override public boolean isEnabled() { return enabled; }
    @Override public void enabled() { enabled = true; }
    @Override public void disabled() { enabled = false; }

    @Override
    public abstract T getModule();
}
