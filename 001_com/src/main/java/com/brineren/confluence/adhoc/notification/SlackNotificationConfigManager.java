package com.brineren.confluence.adhoc.notification;

/**
 * Whether workflow messages may go to Slack: the space must not have switched Slack notifications
 * off, and the Slack app that delivers them must be enabled.
 */
public interface SlackNotificationConfigManager
{
    boolean isDisabledForSpace(String spaceKey);

    boolean isNextupPluginEnabled();

    boolean isNextupPluginDisabled();
}
