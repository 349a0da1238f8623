/*
 * Keeps the supplier's cached Reporting plugin check current. It responds to plugin install,
 * uninstall, enable and disable events in the same way. Each handler clears the cached flag, so
 * the next key or name lookup asks PluginAccessor again.
 */
package com.brineren.confluence.publishing.ipc;

import com.atlassian.confluence.event.events.plugin.PluginDisableEvent;
import com.atlassian.confluence.event.events.plugin.PluginEnableEvent;
import com.atlassian.confluence.event.events.plugin.PluginInstallEvent;
import com.atlassian.confluence.event.events.plugin.PluginUninstallEvent;
import com.atlassian.event.api.EventListener;

/**
 * Resets the value of Reporting plugin presence in the system upon plugin install, uninstall, enable and disable.
 */
public class PluginsChangedListener {

    /**
     * Must be the same instance that serves lookups, or resets would clear a cache nobody reads.
     */
    private ContentPublishingSupplier contentPublishingSupplier;

    public PluginsChangedListener(ContentPublishingSupplier contentPublishingSupplier) {
        this.contentPublishingSupplier = contentPublishingSupplier;
    }

    /**
     * Events for any plugin trigger a reset, not only for the Reporting plugin; the cost is one
     * extra enabled check on the next lookup.
     */
    @EventListener
    public void onPluginInstallEventEvent(PluginInstallEvent pluginInstallEvent) {
        contentPublishingSupplier.resetReportingPluginInstalledFlag();
    }

    @EventListener
    public void onPluginUninstallEventEvent(PluginUninstallEvent pluginUninstallEvent) {
        contentPublishingSupplier.resetReportingPluginInstalledFlag();
    }

    @EventListener
    public void onPluginDisableEventEvent(PluginDisableEvent pluginDisableEvent) {
        contentPublishingSupplier.resetReportingPluginInstalledFlag();
    }

    @EventListener
    public void onPluginEnableEventEvent(PluginEnableEvent pluginEnableEvent) {
        contentPublishingSupplier.resetReportingPluginInstalledFlag();
    }
}
