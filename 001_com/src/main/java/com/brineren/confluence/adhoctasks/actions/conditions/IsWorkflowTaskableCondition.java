/*
 * Web condition that shows its item only when there is a page and a logged-in user, and that user
 * may view the page's workflow drafts. It also requires that the page already has a workflow state
 * or allows ad hoc workflows. When no state service is present, the state test is skipped and the
 * item shows.
 */
package com.brineren.confluence.adhoctasks.actions.conditions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.workflow.StateService;
import com.brineren.workflow.model.State;

public class IsWorkflowTaskableCondition extends BaseConfluenceCondition
	{
      private final StateService stateService;
      private final AdhocWorkflowManager adhocWorkflowManager;
      private final WorkflowPermissionManager workflowPermissionManager;
  
      public IsWorkflowTaskableCondition(StateService stateService, AdhocWorkflowManager adhocWorkflowManager, WorkflowPermissionManager workflowPermissionManager) {
          this.stateService = stateService;
          this.adhocWorkflowManager = adhocWorkflowManager;
          this.workflowPermissionManager = workflowPermissionManager;
      }
  
      @Override
      protected boolean shouldDisplay(WebInterfaceContext context) {
          AbstractPage abstractPage = context.getPage();
          // Without a page or a current user in the context the item is hidden.
          if (abstractPage != null && context.getCurrentUser() != null) {
              //first check : is current user authorized to "see" this page workflow ?
              if (!workflowPermissionManager.canViewDrafts(abstractPage, AuthenticatedUserThreadLocal.get())) {
                  return false;
              }
  
              if (stateService != null) {
                  State state = stateService.getCurrentState(abstractPage);
                  // A null state means no workflow is on the page yet; only then does the ad hoc
                  // setting decide the result.
                  if (state == null) {
                      return adhocWorkflowManager.isAdhocWorkflowAllowed(abstractPage);
                  }
              }
              return true;
          }
          return false;
      }
  }
