// Stand-in for the host type com.atlassian.confluence.plugins.createcontent.extensions.BlueprintModuleDescriptor:
// a <blueprint> module (create-content plug-in): its index key (the label its pages get) and its content
// templates (<content-template ref="..."/>, the first one is the default).
package com.atlassian.confluence.plugins.createcontent.extensions;

import com.atlassian.plugin.ModuleCompleteKey;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class BlueprintModuleDescriptor extends AbstractModuleDescriptor<Void> {
    private String indexKey;
    private final List<ModuleCompleteKey> contentTemplateKeys = new ArrayList<>();

    public BlueprintModuleDescriptor(ModuleFactory moduleFactory) {
        super(moduleFactory);
    }

    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        super.init(plugin, element);
        indexKey = element.attributeValue("index-key");
        for (Element template : element.elements("content-template")) {
            String ref = template.attributeValue("ref");
            contentTemplateKeys.add(ref.contains(":") ? new ModuleCompleteKey(ref) : new ModuleCompleteKey(plugin.getKey(), ref));
        }
    }

    public String getIndexKey() { return indexKey; }

    public ModuleCompleteKey getFirstContentTemplateKey() {
        return contentTemplateKeys.isEmpty() ? null : contentTemplateKeys.get(0);
    }

    @Override
    public Void getModule() { return null; }
}
