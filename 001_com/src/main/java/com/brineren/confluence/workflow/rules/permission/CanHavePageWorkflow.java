/*
 * Decides whether a page may get an ad hoc workflow, or, with checkTaskable set, whether its
 * current workflow state allows tasks. Checks run in order: the page and its space key must be
 * present, the current user must be able to view drafts, and ad hoc workflows must be allowed for
 * the page. Each failed check throws an IllegalArgumentException that is caught at the end and
 * turned into false, the same as a WorkflowException from the managers.
 */
package com.brineren.confluence.workflow.rules.permission;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StatesContainer;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.permissions.DefaultWorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.DefaultWorkflowContainerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CanHavePageWorkflow implements PermissionRule<AbstractPage> {

    private final Logger log = LoggerFactory.getLogger(CanHavePageWorkflow.class);

    private DefaultWorkflowPermissionManager workflowPermissionManager;
    private AdhocWorkflowManager adhocWorkflowManager;
    private DefaultWorkflowContainerManager workflowContainerManager;

    private StateAccessor stateAccessor;

    public CanHavePageWorkflow(DefaultWorkflowPermissionManager workflowPermissionManager,
                               AdhocWorkflowManager adhocWorkflowManager,
                               DefaultWorkflowContainerManager workflowContainerManager,
                               StateAccessor stateAccessor
    ) {
        this.workflowPermissionManager = workflowPermissionManager;
        this.adhocWorkflowManager = adhocWorkflowManager;
        this.workflowContainerManager = workflowContainerManager;
        this.stateAccessor = stateAccessor;
    }

    /**
     * With checkTaskable false, the result is true unless the page already has production
     * workflows. With it true, the result is true when there is no workflow or no states
     * container, and false for an empty container. Otherwise it is the taskable flag of the page's
     * current state.
     */
    public boolean validate(AbstractPage page, boolean checkTaskable) {
        try {

            if (page == null || page.getSpaceKey() == null) {
                throw new IllegalArgumentException("Page value is null or space is null");
            }

            // The current user comes from the thread-local and may be null when no one is
            // authenticated.
            if (!workflowPermissionManager.canViewDrafts(page, AuthenticatedUserThreadLocal.get())) {
                throw new IllegalArgumentException("User cannot view drafs!");
            }

            if (!adhocWorkflowManager.isAdhocWorkflowAllowed(page)) {
                throw new IllegalArgumentException("Global Workflows are not Allowed!");
            }

            if (!checkTaskable) {
                if (workflowContainerManager.hasProductionWorkflows(page)) {
                    throw new IllegalArgumentException("Page has production Workflow!");
                }
                return true;
            } else {
                Workflow workflow = adhocWorkflowManager.getPageWorkflow(page);

                if (workflow == null) {
                    return true;
                }

                StatesContainer statesContainer = workflow.getStatesContainer();

                if (statesContainer == null) {
                    return true;
                }

                if (statesContainer.size() == 0) {
                    throw new IllegalArgumentException("Page states size is empty!");
                }

                if (!checkTaskable) {
                    throw new IllegalArgumentException("Page checkTaskable is false");
                }

                // A null latest state means no state has been recorded yet, so the initial state
                // decides. For example, a taskable initial state gives true, and a missing initial
                // state gives false.
                PageState pageState = stateAccessor.getLatestState(page);

                if (pageState == null) {
                    return (statesContainer.getInitialState() != null && statesContainer.getInitialState().isTaskable());
                } else {
                    // A recorded state that the container no longer has resolves to null and gives
                    // false.
                    State state = statesContainer.getState(pageState);

                    return (state != null && state.isTaskable());
                }
            }

        } catch (IllegalArgumentException | WorkflowException ex) {
            // Every rejection is logged only at debug level, so callers just see false.
            log.debug("Error validation Can Have PageWorkflow VerificationRule! : {}", ex);
        }
        return false;
    }
}
