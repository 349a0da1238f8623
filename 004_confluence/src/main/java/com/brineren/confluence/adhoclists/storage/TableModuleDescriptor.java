/*
 * Base plugin module descriptor that parses a table definition embedded in the plugin descriptor
 * XML. init reads the format, alias and wizard attributes, then hands the element's text to the
 * subclass's deserialize and keeps the result as the module. format is assigned before deserialize
 * runs, so subclasses can branch on it.
 */
package com.brineren.confluence.adhoclists.storage;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.brineren.confluence.adhoclists.model.Table;

import javax.annotation.Nonnull;

import org.dom4j.Element;

public abstract class TableModuleDescriptor<T extends Table> extends AbstractModuleDescriptor<T> {
    private T table;

    protected String format;
    protected String alias;
    protected String wizard;

    public TableModuleDescriptor(ModuleFactory moduleFactory) {
        super(moduleFactory);
    }

    protected abstract T deserialize(String body);

    /**
     * Returns null until init has completed.
     */
    @Override
    public T getModule() {
        return table;
    }

    public String getAlias() {
        return alias;
    }

    public String getWizard(){
        return wizard;
    }

    @Override
    public void init(@Nonnull Plugin plugin, @Nonnull Element element) throws PluginParseException {
        super.init(plugin, element);

        format = element.attributeValue("format");
        alias = element.attributeValue("alias");
        wizard = element.attributeValue("wizard");

        // A null result from deserialize aborts plugin loading with a PluginParseException naming
        // this module.
        table = deserialize(element.getData().toString());

        if (table == null) {
            throw new PluginParseException("Invalid table " + getName());
        }
    }
}
