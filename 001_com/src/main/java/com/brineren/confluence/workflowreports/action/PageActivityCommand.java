/*
 * Builds a page-level activity report command. Request parameters set the ascending and hide
 * flags. After authorization, the parent's service command calls doExecuteInternal, which turns
 * those flags into report options, loads the page's activity entries, and reads the workflow
 * author and logo from the configuration for the view. Edit permission is needed only when the
 * space's history visibility is CONTRIBUTORS.
 */
package com.brineren.confluence.workflowreports.action;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflowcontainer.model.WorkflowVisibilityInternal;
import com.brineren.confluence.workflowreports.ActivityManager;
import com.brineren.confluence.workflowreports.ReportDateFormatter;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportOptions;

import java.util.List;

public class PageActivityCommand extends PageReportCommand {
    // activity options
    private boolean ascending;
    private boolean hideEdits;
    private boolean hideComments;
    private boolean hideStates;
    private boolean hideTasks;
    private boolean hideSnapshots;

    /**
     * Built in doExecuteInternal and null until the command has run.
     */
    private ActivityReportOptions options;

    private ReportDateFormatter dateFormatter;
    private ActivityManager activityManager;

    private List<ActivityReportEntry> activityReportEntries;

    // workflow icon
    private String workflowAuthor;
    private String workflowLogo;


    @Override
    public void doExecuteInternal(AbstractPage page) {
        // The sixth argument is fixed to true and the limit is Integer.MAX_VALUE, so the request's
        // hide flags are the only filters and the entry count is not capped.
        options = new ActivityReportOptions(ascending, hideEdits, hideComments, hideStates,
                hideTasks, true, hideSnapshots, Integer.MAX_VALUE);

        activityReportEntries = activityManager.getActivityReport(getPage(), options);
        workflowAuthor = workflowConfigurationManager.getConfiguration().getWorkflowAuthor();
        workflowLogo = workflowConfigurationManager.getConfiguration().getWorkflowLogo();
    }

    public List<ActivityReportEntry> getActivityReportEntries() {
        return activityReportEntries;
    }

    /**
     * Creates the formatter on first use from the locale manager and reuses it for later calls on
     * this action.
     */
    public ReportDateFormatter getReportDateFormatter() {
        if (dateFormatter == null) {
            dateFormatter = new ReportDateFormatter(getLocaleManager());
        }
        return dateFormatter;
    }

    public ActivityReportOptions getOptions() {
        return options;
    }

    @Override
    public boolean requiresEditPermission() {
        // Any other visibility, including null, means the parent's view check alone decides
        // access.
        WorkflowVisibilityInternal visibility = workflowConfigurationManager.getHistoryVisibility(getPage().getSpaceKey());
        return  WorkflowVisibilityInternal.CONTRIBUTORS.equals(visibility);
    }

    @Override
    public boolean requiresSpaceAdminPermission() {
        return false;
    }

    public void setActivityManager(ActivityManager activityManager) {
        this.activityManager = activityManager;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    /**
     * Writes the same field as setAscending, inverted, so if both parameters arrive the setter
     * called last decides the order.
     */
    public void setDescending(boolean descending) {
        this.ascending = !descending;
    }

    public void setHideEdits(boolean hideEdits) {
        this.hideEdits = hideEdits;
    }

    public void setHideComments(boolean hideComments) {
        this.hideComments = hideComments;
    }

    public void setHideStates(boolean hideStates) {
        this.hideStates = hideStates;
    }

    public void setHideTasks(boolean hideTasks) {
        this.hideTasks = hideTasks;
    }

    public void setHideSnapshots(boolean hideSnapshots) {
        this.hideSnapshots = hideSnapshots;
    }

    public String getWorkflowAuthor() {
        return workflowAuthor;
    }

    public String getWorkflowLogo() {
        return workflowLogo;
    }
}
