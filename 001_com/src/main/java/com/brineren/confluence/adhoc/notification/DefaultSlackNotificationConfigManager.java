package com.brineren.confluence.adhoc.notification;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.notification.model.NotificationType;

import org.springframework.stereotype.Component;

/**
 * Reads the Slack notification switch of the space (or the global one) and asks the plug-in
 * system whether the Slack app is enabled.
 */
@Component
public class DefaultSlackNotificationConfigManager implements SlackNotificationConfigManager
{
    /** Plug-in key of the Slack app that turns the published events into Slack messages. */
    public static final String NEXTUP_PLUGIN_KEY = "com.brineren.confluence.nextup";

    private final WorkflowNotificationConfigManager workflowNotificationConfigManager;
    private final PluginAccessor pluginAccessor;

    public DefaultSlackNotificationConfigManager(final WorkflowNotificationConfigManager workflowNotificationConfigManager,
                                                 final @ComponentImport PluginAccessor pluginAccessor)
    {
        this.workflowNotificationConfigManager = workflowNotificationConfigManager;
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public boolean isDisabledForSpace(String spaceKey)
    {
        return !workflowNotificationConfigManager.isNotificationEnabled(NotificationType.SLACK_NOTIFICATION, spaceKey);
    }

    @Override
    public boolean isNextupPluginEnabled()
    {
        return pluginAccessor.isPluginEnabled(NEXTUP_PLUGIN_KEY);
    }

    @Override
    public boolean isNextupPluginDisabled()
    {
        return !isNextupPluginEnabled();
    }
}
