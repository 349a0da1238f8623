/*
 * Turns a plugin servlet module into a dispatcher for RemoteHttpServlet: before the parent parses
 * the element, it records the plugin key, sets the servlet class and adds a url-pattern built from
 * the module key. getModule then hands the plugin key and i18n name key to the servlet it returns,
 * which reads them in its init and render.
 */
package com.brineren.skull.descriptor;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.servlet.ServletModuleManager;
import com.atlassian.plugin.servlet.descriptors.ServletModuleDescriptor;
import com.brineren.skull.servlet.RemoteHttpServlet;

import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * <p>
 * Dispatches requests under /{key}/* to the RemoteHttpServlet
 * </p>
 * <p>
 * Sets the plugin key and i18nNameKey used in the servlet.
 *
 */
public class RemoteWebResourcesDispatcherDescriptor extends ServletModuleDescriptor {

    private static final Logger log = Logger.getLogger(RemoteWebResourcesDispatcherDescriptor.class);

    /**
     * Set in init through setRequiredElements; null before that.
     */
    private String pluginKey;

    public RemoteWebResourcesDispatcherDescriptor(ModuleFactory moduleFactory, ServletModuleManager servletModuleManager) {
        super(moduleFactory, servletModuleManager);
    }

    @Override
    public void init(final Plugin plugin, final Element element) throws PluginParseException {
        // The element is changed first so the parent parses the class attribute and url-pattern as
        // if they were written in the plugin XML.
        super.init(plugin, setRequiredElements(plugin, element));
    }

    @Override
    public HttpServlet getModule() {
        // The cast relies on the class attribute set in setRequiredElements.
        RemoteHttpServlet servlet = (RemoteHttpServlet) super.getModule();
        servlet.setPluginKey(pluginKey);
        servlet.setI18nNameKey(getI18nNameKey());
        return servlet;
    }

    private Element setRequiredElements(Plugin plugin, Element element) {
        pluginKey = plugin.getKey();
        element.addAttribute("class", "com.brineren.skull.servlet.RemoteHttpServlet");
        element.addElement("url-pattern").setText("/" + element.attributeValue("key") + "/*");
        return element;
    }
}
