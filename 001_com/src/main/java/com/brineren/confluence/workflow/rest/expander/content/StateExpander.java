/*
 * Describes the content's current workflow state for the response, and also its published state
 * when one exists. The current state is built from the page status and gets transitions from the
 * state of the same name in the page's workflows. For admin requests by a user allowed to
 * administer the workflow, every state of the admin state selection is added as a selectable
 * transition. Workflow parameters from the workflow action are passed into each transition.
 */
package com.brineren.confluence.workflow.rest.expander.content;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StateSelection;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.StateSelectionManager;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.rest.model.ContentState;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowRequest;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowResponse;
import com.brineren.workflow.model.PageStatus;
import com.brineren.workflow.model.PageWorkflowParameter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class StateExpander extends AbstractWorkflowActionExpander {

    public static final String EXPANDER = "state";
    protected final WorkflowAccessor workflowAccessor;
    private final StateSelectionManager stateSelectionManager;

    public StateExpander(final WorkflowAccessor workflowAccessor, final StateSelectionManager stateSelectionManager) {
        super(EXPANDER);
        this.workflowAccessor = workflowAccessor;
        this.stateSelectionManager = stateSelectionManager;
    }

    @Override
    public void expand(ContentWorkflowResponse response, ContentWorkflowRequest request) {

        PageStatus pageStatus = request.getWorkflowAction().getPageStatus();

        // The expiration date string is turned into epoch milliseconds, or null when it is blank
        // or unparsable.
        ContentState state =
                new ContentState(
                        pageStatus.getStateName(),
                        pageStatus.getStateDescription(),
                        false,
                        pageStatus.isFinalState(),
                        convertDate(pageStatus.getExpirationDateValue()),
                        pageStatus.getStateColour(),
                        pageStatus.isHideStates(),
                        pageStatus.isTaskable(),
                        pageStatus.isChangeExpirationDate()
                );

        Map<String, List<PageWorkflowParameter>> parameters = request.getWorkflowAction().params;

        AbstractPage page = request.getPage();

        PageWorkflows workflows = workflowAccessor.getPageWorkflows(page);

        // Without workflows or a states container, the state keeps only its page-status fields.
        if (workflows != null && workflows.getStatesContainer() != null) {
            State workflowsState = workflows.getStatesContainer().getState(pageStatus.getStateName());
            // Transitions are attached only when the container defines a state with the current
            // state's name.
            if (workflowsState != null) {
                state.transitions = new com.brineren.confluence.workflow.rest.model.State.StateTransitions(workflowsState, parameters);
            }

            PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);

            if (request.isAdmin()) {
                // Extra states are offered only when the request is an admin request and the user
                // also has the admin right on the workflow.
                if (pageWorkflows.getValueStore().canAdminWorkflow(AuthenticatedUserThreadLocal.get())) {
                    StateSelection selection = stateSelectionManager.getStatesSelection(pageWorkflows, true);
                    if (selection != null) {
                        for (State allowedState : selection.getAllowedStates()) {
                            state.transitions.select.add(com.brineren.confluence.workflow.rest.model.State.StateTransition.of(allowedState.getName(), parameters));
                        }
                    }
                }
            }
        }
        response.state = state;

        // A published state is added only when its name is non-blank. It is marked final, has no
        // expiration date, and its hide, taskable and expiration-change flags are false.
        if (StringUtils.isNotBlank(pageStatus.getPublishedStateName())) {
            ContentState publishedState =
                    new ContentState(
                            pageStatus.getPublishedStateName(),
                            pageStatus.getPublishedStateDescription(),
                            false,
                            true,
                            null,
                            pageStatus.getPublishedStateColour(),
                            false,
                            false,
                            false
                    );
            response.publishedState = publishedState;
        }
    }

    /**
     * Parses the pattern yyyy-MM-dd HH:mm:ss in the JVM's default time zone and returns epoch
     * milliseconds. A blank string, or one that does not match, gives null rather than an
     * exception.
     */
    protected Long convertDate(String date) {
        if (!StringUtils.isNotBlank(date)) {
            return null;
        }
        // A new formatter is made on each call, since SimpleDateFormat keeps mutable parse state.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date d = dateFormat.parse(date);
            return d.getTime();
        } catch (ParseException e) {
            return null;
        }
    }
}
