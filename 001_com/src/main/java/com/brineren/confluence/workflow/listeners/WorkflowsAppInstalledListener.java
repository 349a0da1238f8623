/*
 * Prevents more than one of three related workflow apps from running side by side. Whenever any
 * plugin module is enabled, it collects which of the three listed plugin keys are currently
 * enabled. It disables the plugin that owns the newly enabled module when two or more are active
 * and that plugin is one of them.
 */
package com.brineren.confluence.workflow.listeners;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.events.PluginModuleEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.WorkflowsListener;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowsAppInstalledListener extends WorkflowsListener {
    private static final Logger log = LoggerFactory.getLogger(WorkflowsAppInstalledListener.class);
    private final PluginAccessor pluginAccessor;

    public WorkflowsAppInstalledListener(@ComponentImport EventPublisher eventPublisher,
                                         @ComponentImport PluginAccessor pluginAccessor) {
        super(eventPublisher);
        this.pluginAccessor = pluginAccessor;
    }

    @PluginEventListener
    public void handle(PluginModuleEnabledEvent event) {
        // Fills in the order the keys are checked, and only the list's size and membership are
        // used.
        List<String> installedAppsKeys = new ArrayList<>();
        try {
            if(pluginAccessor.isPluginEnabled("com.brineren.workflow.approvals")) {
                installedAppsKeys.add("com.brineren.workflow.approvals");
            }
            if(pluginAccessor.isPluginEnabled("com.brineren.cloud.approvals")) {
                installedAppsKeys.add("com.brineren.cloud.approvals");
            }
            if(pluginAccessor.isPluginEnabled("com.brineren.workflow")) {
                installedAppsKeys.add("com.brineren.workflow");
            }
            // if more than one app is enabled, disable the app whose module was just enabled
            if(installedAppsKeys.size() > 1 && installedAppsKeys.contains(event.getModule().getPlugin().getKey())) {
                log.error("Multiple Comala Workflow Family products installed, disabling app '" + event.getModule().getPlugin().getKey() + "'");
                event.getModule().getPlugin().disable();
            }
        }
        catch(Exception e) {
            // Any failure in the checks or in disabling is logged only at debug level and leaves
            // the plugin as it is.
            log.debug("An error happened while disabling the app '" + event.getModule().getPlugin().getKey() + "'", e);
        }
    }
}
