// Stand-in for the host type com.atlassian.plugin.servlet.descriptors.ServletModuleDescriptor: a <servlet> module
// with the url patterns it serves under /plugins/servlet; registers itself with the servlet module manager when
// enabled.
package com.atlassian.plugin.servlet.descriptors;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.servlet.ServletModuleManager;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;

import org.dom4j.Element;

public class ServletModuleDescriptor extends AbstractModuleDescriptor<HttpServlet> {
    private final ServletModuleManager servletModuleManager;
    private final List<String> paths = new ArrayList<>();
    private HttpServlet servlet;

    public ServletModuleDescriptor(ModuleFactory moduleFactory, ServletModuleManager servletModuleManager) {
        super(moduleFactory);
        this.servletModuleManager = servletModuleManager;
    }

    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        super.init(plugin, element);
        // No url-pattern is required here, so the path list may stay empty; the real descriptor
        // rejects a servlet without one.
        for (Element pattern : element.elements("url-pattern")) {
            paths.add(pattern.getTextTrim());
        }
    }

    public List<String> getPaths() {
        return paths;
    }

    @Override
    public synchronized HttpServlet getModule() {
        if (servlet == null) {
            servlet = moduleFactory.createModule(moduleClassName, this);
        }
        return servlet;
    }

    @Override
    public void enabled() {
        super.enabled();
        servletModuleManager.addServletModule(this);
    }

    @Override
    public void disabled() {
        servletModuleManager.removeServletModule(this);
        super.disabled();
    }
}
