/*
 * Shows a short activity list for one page. execute loads the page by id and returns ERROR when
 * the page is missing or the current user cannot view its drafts. Otherwise it reads the workflow
 * author and logo from the configuration and fetches up to 20 activity entries. The getters then
 * expose the page, options, entries and a lazily created date formatter to the view.
 */
package com.brineren.confluence.workflowreports.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowreports.ActivityManager;
import com.brineren.confluence.workflowreports.ReportDateFormatter;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportOptions;

import java.util.List;

import org.apache.log4j.Logger;

public class ViewPageActivityAction extends ConfluenceActionSupport {
    private static final Logger log = Logger.getLogger(ViewPageActivityAction.class);
    public static final String CHART = "chart";

    private long pageId;
    private AbstractPage page;
    private ActivityReportOptions options;
    private List<ActivityReportEntry> activityReportEntries;

    private ReportDateFormatter dateFormatter;

    private ActivityManager activityManager;
    private PageManager pageManager;
    private WorkflowPermissionManager workflowPermissionManager;
    private WorkflowConfigurationManager workflowConfigurationManager;
    
    private String workflowAuthor;
    private String workflowLogo;
    
    @Override
    public String execute() throws Exception
    {
        page = pageManager.getAbstractPage(pageId);
        // Options are fixed rather than taken from the request: true in the third and sixth
        // positions (the third is where PageActivityCommand passes hideComments) and a limit of 20
        // entries. They are set before the permission check, so getOptions is non-null even when
        // ERROR is returned.
        options = new ActivityReportOptions(false, false, true, false, false, true, false, 20);
        // On ERROR the entries, author and logo stay null; only the page, which may itself be
        // null, and the options are set.
        if (page == null || !workflowPermissionManager.canViewDrafts(page,  AuthenticatedUserThreadLocal.get())) {
            return ERROR;
        } else {
            workflowAuthor = workflowConfigurationManager.getConfiguration().getWorkflowAuthor();
            workflowLogo = workflowConfigurationManager.getConfiguration().getWorkflowLogo();
            activityReportEntries = activityManager.getActivityReport(page, options);
            return SUCCESS;
        }
    }

    public long getPageId()
    {
        return pageId;
    }

    public AbstractPage getPage()
    {
        return page;
    }

    public ActivityReportOptions getOptions()
    {
        return options;
    }

    public List<ActivityReportEntry> getActivityReportEntries()
    {
        return activityReportEntries;
    }

    /**
     * Built once from the locale manager and reused on later calls.
     */
    public ReportDateFormatter getReportDateFormatter()
    {
        if (dateFormatter == null) {
            dateFormatter = new ReportDateFormatter(getLocaleManager());
        }
        return dateFormatter;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public void setActivityManager(ActivityManager activityManager) {
        this.activityManager = activityManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setWorkflowPermissionManager(WorkflowPermissionManager workflowPermissionManager) {
        this.workflowPermissionManager = workflowPermissionManager;
    }

    public void setWorkflowConfigurationManager(WorkflowConfigurationManager workflowConfigurationManager) {
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    public String getWorkflowAuthor() {
        return workflowAuthor;
    }

    public String getWorkflowLogo() {
        return workflowLogo;
    }

}
