/*
 * Contract for listing a space's page workflows with their computed activity and for grouping the
 * eligible active ones by shared markup for consolidation.
 */
package com.brineren.confluence.workflow.pageworkflows;

import com.atlassian.confluence.api.model.content.Space;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.model.AppliedPageWorkflow;
import com.brineren.confluence.workflow.model.PageWorkflowInstance;

import java.util.List;

public interface PageWorkflowsService {
    List<PageWorkflowInstance> getPageWorkflowsBySpace(Space space) throws WorkflowException;

    List<AppliedPageWorkflow> getPageWorkflowsToConsolidate(String spaceKey) throws WorkflowException;
}
