/*
 * Supplies the lite edition's app-installed listener: the constructor passes the imported event
 * publisher and plugin accessor straight to the base class and adds no behaviour of its own.
 */
package com.brineren.confluence.workflows.lite.listeners;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.workflow.listeners.WorkflowsAppInstalledListener;

public class WorkflowsLiteAppInstalledListener extends WorkflowsAppInstalledListener {
    public WorkflowsLiteAppInstalledListener(@ComponentImport EventPublisher eventPublisher, @ComponentImport PluginAccessor pluginAccessor) {
        super(eventPublisher, pluginAccessor);
    }
}
