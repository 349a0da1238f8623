/*
 * Backs a Confluence admin action that shows and saves which workflow notification types are
 * switched on. The view, edit and save commands all return SUCCESS, and only view clears editMode
 * so the page renders read-only. Request values reach the boolean fields and confirm through the
 * setters. Save then writes them through workflowNotificationConfigManager, while
 * getNotificationConfig reads the stored state back by type name for the page.
 */
package com.brineren.confluence.adhoc.notification;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.brineren.confluence.adhoc.notification.model.NotificationType;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.stats.WorkflowStatisticsManager;

import org.springframework.beans.factory.annotation.Qualifier;

public class NotificationConfigAction extends ConfluenceActionSupport
{

    protected WorkflowNotificationConfigManager workflowNotificationConfigManager;

    private AdhocWorkflowsLicenseManager licenseManager;
    private WorkflowStatisticsManager workflowStatisticsManager;
    private WorkflowsFeatureManager workflowsFeatureManager;

    /**
     * These flags start false, so any flag whose setter is not called before save is stored as
     * false rather than left unchanged.
     */
    boolean taskAssigned;
    boolean taskPageWatcher;
    boolean approvalAssigned;
    boolean stateAssigned;
    boolean stateExpired;
    private String confirm;

    /**
     * Starts true, so edit and save render in edit mode; only view switches it off.
     */
    private boolean editMode = true;


    public String view()
    {
        editMode = false;
        return SUCCESS;
    }


    public String edit()
    {
        return SUCCESS;
    }


    public String save()
    {
        // Without a confirm value nothing is written and the call still returns SUCCESS, so a save
        // request that lacks it leaves every setting as stored.
        if ( this.confirm != null )
        {

            // Writes happen in tiers whenever confirm is set: approval assignment first, then
            // state expiry unless isApprovalsApp is true, then the remaining three only when
            // neither app check is true. For example, when isWorkflowsLiteApp is true,
            // approvalAssigned and stateExpired are stored, and the task assignment, state
            // assignment and page watcher settings keep their previous values.
            workflowNotificationConfigManager.setNotificationConfig( NotificationType.APPROVAL_ASSIGNMENT, approvalAssigned );

            if ( workflowsFeatureManager.isApprovalsApp() )
            {
                return SUCCESS;
            }

            workflowNotificationConfigManager.setNotificationConfig( NotificationType.STATE_EXPIRED, stateExpired );

            if ( workflowsFeatureManager.isWorkflowsLiteApp() )
            {
                return SUCCESS;
            }

            workflowNotificationConfigManager.setNotificationConfig( NotificationType.TASK_ASSIGNMENT, taskAssigned );
            workflowNotificationConfigManager.setNotificationConfig( NotificationType.STATE_ASSIGNMENT, stateAssigned );
            workflowNotificationConfigManager.setNotificationConfig( NotificationType.TASK_PAGEWATCHER, taskPageWatcher );
        }
        return SUCCESS;
    }


    public boolean getNotificationConfig( final String notificationName )
    {
        // Resolves the name with NotificationType.getByName and calls the single-argument
        // isNotificationEnabled, with no space key, unlike the listeners, which check per space.
        return this.workflowNotificationConfigManager.isNotificationEnabled( NotificationType.getByName( notificationName ) );
    }


    public String getWorkflowLicenseMessageHtml()
    {
        return licenseManager.getLicenseStatus()
                .getMessageHtml();
    }


    public void setWorkflowNotificationConfigManager( WorkflowNotificationConfigManager workflowNotificationConfigManager )
    {
        this.workflowNotificationConfigManager = workflowNotificationConfigManager;
    }


    /**
     * The qualifier picks the bean named adhocWorkflowsLicenseManager, which
     * getWorkflowLicenseMessageHtml reads its status from.
     */
    public void setLicenseManager( @Qualifier("adhocWorkflowsLicenseManager") AdhocWorkflowsLicenseManager licenseManager )
    {
        this.licenseManager = licenseManager;
    }


    public void setConfirm( String confirm )
    {
        this.confirm = confirm;
    }


    public boolean isEditMode()
    {
        return editMode;
    }


    public void setTaskAssigned( boolean taskAssigned )
    {
        this.taskAssigned = taskAssigned;
    }


    public void setApprovalAssigned( boolean approvalAssigned )
    {
        this.approvalAssigned = approvalAssigned;
    }


    public void setStateAssigned( boolean stateAssigned )
    {
        this.stateAssigned = stateAssigned;
    }


    public void setTaskPageWatcher( boolean taskPageWatcher )
    {
        this.taskPageWatcher = taskPageWatcher;
    }


    public void setStateExpired( boolean stateExpired )
    {
        this.stateExpired = stateExpired;
    }


    public WorkflowStatisticsManager getWorkflowStatisticsManager()
    {
        return workflowStatisticsManager;
    }


    public void setWorkflowStatisticsManager( WorkflowStatisticsManager workflowStatisticsManager )
    {
        this.workflowStatisticsManager = workflowStatisticsManager;
    }


    public void setWorkflowsFeatureManager( final WorkflowsFeatureManager workflowsFeatureManager )
    {
        this.workflowsFeatureManager = workflowsFeatureManager;
    }
}
