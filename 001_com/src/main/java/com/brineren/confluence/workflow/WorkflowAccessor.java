/*
 * Declares the lookups that other workflow code uses to learn whether content or a space has
 * workflows or approvals, and to fetch them as lists or as PageWorkflows and Workflows holders.
 * Several queries come as overloads that add a flag, an event or a force switch.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.workflow.model.Approval;

import java.util.List;

/**
 * Lookups of workflows and approvals by content, space or blueprint. Implementations decide what
 * counts as active; the interface only carries the includeTasksWorkflow flag.
 */
public interface WorkflowAccessor
{
  public boolean hasWorkflowsOrApprovals(ContentEntityObject page);

  public boolean hasWorkflowsOrApprovals(ContentEntityObject page, boolean includeTasksWorkflow);

  public boolean hasHiddenStatesPageWorkflow(ContentEntityObject content);

  public List<Workflow> getAllWorkflowsForSpace(String spaceKey);

  public List<Workflow> getActiveSpaceWorkflows(String spaceKey, List<Label> labels);

  PageWorkflows getWorkflows(AbstractPage page, ConfluenceEvent confluenceEvent) throws WorkflowException;

  PageWorkflows getWorkflows(AbstractPage page) throws WorkflowException;

  /**
   * Unlike the getWorkflows overloads, this lookup declares no WorkflowException, so callers need
   * not catch it.
   */
  PageWorkflows getPageWorkflows(AbstractPage page);

  PageWorkflows getWorkflows(AbstractPage page, boolean force) throws WorkflowException;

  public List<Approval> getAllApprovalsForSpace(String spaceKey);

  public boolean hasWorkflows(Space space);

  public Workflows getBlueprintWorkflows();
}
