/*
 * Turns the selected state names and space workflows of the report filters into JSON strings for
 * client side filtering. Each call to present builds a new map, and each value goes through
 * toJson, which gives an empty string for a null value or when Jackson cannot serialize it.
 */
package com.brineren.confluence.workflowreports.model.presenter;

import com.brineren.confluence.workflowreports.model.WorkflowReportFilters;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a map that contains the filters selected for client side filtering.
 *
 */
public class WorkflowStateReportFiltersJsonPresenter implements MacroParametersPresenter
{
    private static final Logger log = LoggerFactory.getLogger(WorkflowStateReportFiltersJsonPresenter.class);

    /**
     * Keys of the map returned by present; readers of that map look the two JSON strings up by
     * these names.
     */
    public static final String STATE_FILTER_KEY = "reportStateFilter";
    public static final String WORKFLOW_FILTER_KEY = "reportWorkflowFilter";

    private final WorkflowReportFilters filters;
    private final ObjectMapper objectMapper;

    public WorkflowStateReportFiltersJsonPresenter(WorkflowReportFilters filters, ObjectMapper objectMapper)
    {
        this.filters = filters;
        this.objectMapper = objectMapper;
    }

    @Override
    public Map<String, Object> present()
    {
        Map<String, Object> propertiesMap = new HashMap<>();

        propertiesMap.put(STATE_FILTER_KEY, toJson(filters.getStateNames()));
        propertiesMap.put(WORKFLOW_FILTER_KEY, toJson(filters.getSpaceWorkflows()));

        return propertiesMap;
    }

    /**
     * Gives "" both for null input and when serialization fails, so a reader of the map can't tell
     * the two apart; on failure only the exception message is logged.
     */
    private String toJson(Object parameter)
    {
        if (parameter != null)
        {
            try
            {
                return objectMapper.writeValueAsString(parameter);
            }
            catch (IOException e)
            {
                log.error(e.getMessage());
            }
        }
        return "";
    }
}
