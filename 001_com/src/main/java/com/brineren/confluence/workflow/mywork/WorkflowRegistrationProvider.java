/*
 * Identifies the workflow plugin to mywork. The package is read at runtime from this class, while
 * the plugin id and application key are fixed. The key matches the one
 * AdhocInAppNotificationServiceImpl stamps on notifications.
 */
package com.brineren.confluence.workflow.mywork;

import com.atlassian.mywork.service.RegistrationProvider;

public class WorkflowRegistrationProvider implements RegistrationProvider
{
    public static final String ID = "com.brineren.confluence.workflow.mywork";

    @Override
    public String getPackage()
    {
        return getClass().getPackage().getName();
    }

    @Override
    public String getPluginId()
    {
        return "com.brineren.workflow";
    }

    @Override
    public String getApplication()
    {
        return ID;
    }
}
