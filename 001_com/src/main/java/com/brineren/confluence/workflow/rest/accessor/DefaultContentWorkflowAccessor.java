/*
 * Builds the REST response that describes a page's workflow state. The constructor registers five
 * expanders with the inherited expander handler and publishes their ids in a static field.
 * makeContentWorkflowResponse gets the page's workflows and copies the workflow name, messages and
 * progress-tracker flag from the action's page status. It then resolves the current state by name
 * and loads the transition parameters onto the action. Finally it runs the expanders named in the
 * comma-separated expand string, always including "state", over a request that wraps the page, the
 * action and the admin flag.
 */
package com.brineren.confluence.workflow.rest.accessor;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.adhocworkflows.rest.model.WorkflowAction;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.users.UserSearchManager;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.StateSelectionManager;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.rest.expander.AbstractExpandersHandler;
import com.brineren.confluence.workflow.rest.expander.content.ActionsExpander;
import com.brineren.confluence.workflow.rest.expander.content.ApprovalsExpander;
import com.brineren.confluence.workflow.rest.expander.content.StateExpander;
import com.brineren.confluence.workflow.rest.expander.content.StatesExpander;
import com.brineren.confluence.workflow.rest.expander.content.TasksExpander;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowRequest;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowResponse;
import com.brineren.workflow.TaskService;
import com.brineren.workflow.model.PageWorkflowParameter;
import com.opensymphony.util.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultContentWorkflowAccessor
        extends AbstractExpandersHandler<ContentWorkflowRequest, ContentWorkflowResponse>
        implements ContentWorkflowAccessor {

    private static final Logger log = LoggerFactory.getLogger(DefaultContentWorkflowAccessor.class);
    /**
     * The field is static and is reassigned by every constructor call, so it holds the ids of
     * whichever instance was built last.
     */
    public static String expanderIds;

    private final WorkflowAccessor workflowAccessor;
    private final InternalWorkflowParameterManager parameterManager;
    private final TaskService taskService;
    private final UserSearchManager userSearchManager;

    public DefaultContentWorkflowAccessor(
            WorkflowAccessor workflowAccessor,
            InternalWorkflowParameterManager parameterManager,
            TaskService taskService,
            UserSearchManager userSearchManager,
            StateSelectionManager stateSelectionManager) {
        this.workflowAccessor = workflowAccessor;
        this.parameterManager = parameterManager;
        this.taskService = taskService;
        this.userSearchManager = userSearchManager;

        // registering the expanders for the AbstractExpandersHandler
        this.addExpander(new StateExpander(workflowAccessor, stateSelectionManager));
        this.addExpander(new StatesExpander(workflowAccessor));
        this.addExpander(new ApprovalsExpander());
        this.addExpander(new ActionsExpander());
        this.addExpander(new TasksExpander(taskService, userSearchManager));

        // Read after all five registrations, so the id list includes every expander above.
        expanderIds = this.getIds();
    }

    @Override
    public ContentWorkflowResponse makeContentWorkflowResponse(
            AbstractPage page, WorkflowAction workflowAction, boolean admin, String expand) {
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "Beginning making contentWorkflowResponse(pageId:%s, isAdmin: %b, expand: %s)",
                    page != null ? page.getIdAsString() : "<null>", admin, expand));
        }
        // A missing page status yields null before any workflow lookup, and the caller must handle
        // that.
        if (workflowAction.getPageStatus() == null) {
            return null;
        }
        ContentWorkflowResponse response = new ContentWorkflowResponse();

        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        // When no workflow with states exists, the name is an empty string rather than null.
        response.workflowName = pageWorkflows.getFirstWorkflowWithStates() != null
                ? pageWorkflows.getFirstWorkflowWithStates().getName()
                : "";

        // Messages are copied only when non-null, so otherwise the response keeps whatever default
        // it was constructed with.
        if (workflowAction.getPageStatus().getMessages() != null) {
            response.messages = workflowAction.getPageStatus().getMessages();
        }
        response.displayProgressTracker = workflowAction.getPageStatus().isDisplayProgressTracker();

        String stateName = workflowAction.getPageStatus().getStateName();
        State currentState = pageWorkflows.getState(stateName);

        Map<String, List<PageWorkflowParameter>> params =
                parameterManager.getParametersForAnyTransition(page, currentState, admin);
        // The parameters are stored on the action before the request is built at the next step, so
        // the request carries them to the expanders.
        workflowAction.params = params;

        // A null or blank expand becomes "", which splits to no ids.
        if (!TextUtils.stringSet(expand)) {
            expand = "";
        }

        ContentWorkflowRequest request = new ContentWorkflowRequest(page, workflowAction, admin);
        // StringUtils.split treats adjacent separators as one, so "tasks,,actions" gives
        // {"tasks","actions"}. Adding "state" then makes three ids, and the set drops a duplicate
        // "state" sent by the client.
        Set<String> ids = new HashSet<>(Arrays.asList(StringUtils.split(expand, ",")));
        ids.add("state");
        this.expand(response, request, ids.toArray(new String[ids.size()]));

        // Contributors are set after expansion, so any contributors value an expander wrote is
        // replaced.
        response.contributors = workflowAction.getContributors();
        log.debug("Finishing making contentWorkflowResponse");
        return response;
    }
}
