/*
 * Declares the search-side lookups the workflow code needs: state, workflow and assignee name
 * lists, yes/no checks per space for states, due dates and tasks, pages past a date, and
 * instance-wide counts of workflow spaces and pages.
 */
package com.brineren.confluence.workflow.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflowreports.model.WorkflowReportOptions;

import java.util.Date;
import java.util.List;

/**
 * Provides help methods operating with search API
 */
public interface WorkflowSearchService {
	List<String> getSpaceStates(String spaceKey);

	List<String> getWorkflowNames();

	List<String> getFilteredSpaceStates(WorkflowReportOptions report);

	List<String> getSpaceAssignees(String spaceKey);

    boolean hasStates(String spaceKey);

    boolean hasDueDate(String spaceKey);

    boolean hasTasks(String spaceKey);

    List<AbstractPage> getExpiredPages(Date exprirationDate, int limit);

    int getNumberOfSpacesWithWorkflow();

    int getNumberOfPagesWithWorkflow();
}
