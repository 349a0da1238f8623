/*
 * Produces the page-activity part of a support report by fetching one page's activity entries with
 * nothing filtered out and handing them, together with the page, to the CSV service. The generated
 * file content is stored as the report's only field.
 */
package com.brineren.confluence.workflow.supportconsole.mappers;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.supportconsole.mappers.contract.SupportConsoleReportDataPopulator;
import com.brineren.confluence.workflow.supportconsole.model.PageActivityData;
import com.brineren.confluence.workflowreports.ActivityManager;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportOptions;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvServiceImpl;

import java.util.List;

public class PageActivityDataPopulator implements SupportConsoleReportDataPopulator<PageActivityData, AbstractPage> {

    private final ActivityManager activityManager;
    private final PageActivityCsvServiceImpl pageActivityCsvService;

    public PageActivityDataPopulator(ActivityManager activityManager, PageActivityCsvServiceImpl pageActivityCsvService) {
        this.activityManager = activityManager;
        this.pageActivityCsvService = pageActivityCsvService;
    }

    @Override
    public PageActivityData populateForTarget(AbstractPage target) {
        final List<ActivityReportEntry> activityReportEntries = activityManager.getActivityReport(target, getOptions());

        return PageActivityData.builder()
                .activityReport(pageActivityCsvService.getPageActivityFileContent(activityReportEntries, target))
                .build();
    }

    /**
     * A fresh options object is built on each call. Every hide flag is false, so comments, tasks,
     * edits and state changes are all included. Ascending is false, so entries come in descending
     * order, and publish view is off.
     */
    private ActivityReportOptions getOptions() {
        ActivityReportOptions options = new ActivityReportOptions();
        options.setAscending(false);
        options.setHideComments(false);
        options.setHideTasks(false);
        options.setHideEdits(false);
        options.setHideStates(false);
        options.setPublishView(false);
        return options;
    }
}
