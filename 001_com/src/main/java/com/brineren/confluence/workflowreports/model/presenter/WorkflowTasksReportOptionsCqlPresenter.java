package com.brineren.confluence.workflowreports.model.presenter;

import com.brineren.confluence.documentActions.services.model.search.ActionTypes;
import com.brineren.confluence.workflowreports.model.WorkflowTasksReportOptions;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlGroup;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;

/**
 * Builds the CQL and parameters of the tasks report: pages with workflow tasks, assigned to the
 * assignee when one is given.
 */
public class WorkflowTasksReportOptionsCqlPresenter extends ReportOptionsCqlPresenter
{
    private final WorkflowTasksReportOptions options;

    public WorkflowTasksReportOptionsCqlPresenter(WorkflowTasksReportOptions options, ObjectMapper objectMapper)
    {
        super(options, objectMapper);
        this.options = options;
    }

    @Override
    protected void addReportConditions(CqlGroup cqlGroup)
    {
        cqlGroup.addCqlElement(param(ActionTypes.TASK.getCqlField(), Collections.singletonList(options.getAssignee())));
    }
}
