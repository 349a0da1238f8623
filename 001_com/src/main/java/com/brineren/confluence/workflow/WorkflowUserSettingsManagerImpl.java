/*
 * Keeps each user's choice about in-app notifications for watched pages. The choice is stored as a
 * string property on the user's personal information record, through the properties manager.
 * Reading and writing both start with getOrCreatePersonalInformation, so a user with no personal
 * information record gets one on first access. The getter reads the same key that the setter
 * writes.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Implements the {@link WorkflowUserSettingsManager} by storing user settings as properties of the user's personal
 * information
 */
@Component
public class WorkflowUserSettingsManagerImpl implements WorkflowUserSettingsManager
{
    protected final PersonalInformationManager personalInformationManager;
    protected final ComalaPropertiesSetManager contentPropertyManager;

    /**
     * Property key under which the choice is stored as the text "true" or "false".
     */
    protected static final String INAPPNOTIFY_WATCHEDPAGES = "com.brineren.confluence.workflow.inAppNotifyWatchedPages";

    public WorkflowUserSettingsManagerImpl(@ComponentImport PersonalInformationManager personalInformationManager,
                                           ComalaPropertiesSetManager contentPropertyManager)
    {
        this.personalInformationManager = personalInformationManager;
        this.contentPropertyManager = contentPropertyManager;
    }

    @Override
    public boolean isInAppNotifyWatchedPages(ConfluenceUser user)
    {
        PersonalInformation pi = personalInformationManager.getOrCreatePersonalInformation(user);
        String notify = contentPropertyManager.getStringProperty(pi, INAPPNOTIFY_WATCHEDPAGES);

        // A missing or blank value means the user never chose, so the default is true. Any other
        // text goes through Boolean.parseBoolean, which gives true only for "true" in any letter
        // case. For example, "TRUE" yields true, while "yes" or "1" yields false.
        if (StringUtils.isNotBlank(notify)) {
            return Boolean.parseBoolean(notify);
        }
        return true;
    }

    @Override
    public void setInAppNotifyWatchedPages(ConfluenceUser user, boolean notify)
    {
        PersonalInformation pi = personalInformationManager.getOrCreatePersonalInformation(user);
        // Boolean.toString writes exactly "true" or "false", which the getter parses back to the
        // same value.
        contentPropertyManager.setStringProperty(pi, INAPPNOTIFY_WATCHEDPAGES, Boolean.toString(notify));
    }
}
