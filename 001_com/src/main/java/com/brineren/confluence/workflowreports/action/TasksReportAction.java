/*
 * Builds the tasks variant of the workflow report: it reuses the parent's options, adds a tasks
 * filter parsed from the taskFilter parameter and marks the options as a tasks report.
 */
package com.brineren.confluence.workflowreports.action;

import com.brineren.confluence.workflowreports.model.TasksReportFilter;
import com.brineren.confluence.workflowreports.model.WorkflowReportOptions;

public class TasksReportAction extends WorkflowReportAction {
    private String taskFilter;

    @Override
    public String getActionName() {
        return "tasksreport";
    }

    @Override
    protected WorkflowReportOptions getOptions() {
        WorkflowReportOptions options = super.getOptions();
        options.setTasksFilter(getTasksReportFilter());
        options.setTasksReport(true);
        // Also sets the report type to tasks as a side effect every time the options are built.
        setType("tasks");
        return options;
    }

    private TasksReportFilter getTasksReportFilter() {
        TasksReportFilter filter = TasksReportFilter.parse(taskFilter);
        // Whenever parse returns null, the default filter is used instead.
        if (filter == null) {
            filter = TasksReportFilter.getDefault();
        }
        return filter;
    }

    public void setTaskFilter(String taskFilter) {
        this.taskFilter = taskFilter;
    }
}
