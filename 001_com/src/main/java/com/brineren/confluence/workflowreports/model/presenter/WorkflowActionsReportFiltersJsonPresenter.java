package com.brineren.confluence.workflowreports.model.presenter;

import com.brineren.confluence.workflowreports.model.WorkflowReportFilters;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * Builds a map that contains the filters selected for client side filtering of the actions report:
 * the same state and workflow filters as the states report.
 */
public class WorkflowActionsReportFiltersJsonPresenter implements MacroParametersPresenter
{
    private final WorkflowStateReportFiltersJsonPresenter filtersPresenter;

    public WorkflowActionsReportFiltersJsonPresenter(WorkflowReportFilters filters, ObjectMapper objectMapper)
    {
        this.filtersPresenter = new WorkflowStateReportFiltersJsonPresenter(filters, objectMapper);
    }

    @Override
    public Map<String, Object> present()
    {
        return filtersPresenter.present();
    }
}
