/*
 * Declares workflow parameters at two levels: space-wide parameters keyed by space key and name,
 * and page parameters on an AbstractPage. Transition methods take a target Workflow.State and
 * return either the page parameters involved or whether the transition is allowed.
 * getParametersForAnyTransition returns lists grouped under string keys for a given current state
 * and admin flag.
 */
package com.brineren.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.workflow.model.PageWorkflowParameter;
import com.brineren.workflow.model.Workflow;
import com.brineren.workflow.model.WorkflowParameter;

import java.util.List;
import java.util.Map;

/**
 * Workflow Parameter Manager Service Interface
 */
public interface WorkflowParameterManager {

    List<WorkflowParameter> getSpaceWorkflowsParameters(String spaceKey);

    WorkflowParameter getSpaceWorkflowParameter(String spaceKey, String name);

    void setSpaceWorkflowParameter (String spaceKey, WorkflowParameter workflowParameterSettings) throws WorkflowException;

    PageWorkflowParameter getPageWorkflowParameter(AbstractPage pageObject, String parameterName);

    void setPageWorkflowParameterValue(AbstractPage pageObject, WorkflowParameter pageWorkflowParameter) throws WorkflowException;

    List<PageWorkflowParameter> getParametersForTransition(AbstractPage pageObject, Workflow.State targetState);

    boolean isTransitionAllowed(AbstractPage pageObject, Workflow.State targetState);

    Map<String,List<PageWorkflowParameter>> getParametersForAnyTransition(AbstractPage pageObject, Workflow.State currentState, boolean isAdmin);
}
