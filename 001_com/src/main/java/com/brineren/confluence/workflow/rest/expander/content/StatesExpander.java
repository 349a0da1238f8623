/*
 * Lists every state defined in the page's workflows as response states; the workflows are looked
 * up through the accessor for the request's page.
 */
package com.brineren.confluence.workflow.rest.expander.content;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowRequest;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowResponse;
import com.brineren.confluence.workflow.rest.model.State;

import java.util.ArrayList;
import java.util.List;

public class StatesExpander extends AbstractWorkflowActionExpander {

    public static final String EXPANDER = "states";
    protected final WorkflowAccessor workflowAccessor;

    public StatesExpander(final WorkflowAccessor workflowAccessor) {
        super(EXPANDER);
        this.workflowAccessor = workflowAccessor;
    }

    @Override
    public void expand(final ContentWorkflowResponse response, final ContentWorkflowRequest request) {
        AbstractPage page = request.getPage();
        PageWorkflows workflows = workflowAccessor.getPageWorkflows(page);
        // With no workflows the response's states field is left untouched; with workflows but no
        // states container it becomes an empty list.
        if (workflows != null) {
            List<State> states = new ArrayList<>();

            if(workflows.getStatesContainer() != null){
                // Each workflow state is wrapped in the REST State model, in the container's
                // iteration order.
                for (com.brineren.confluence.states.model.State state : workflows.getStatesContainer().getStates()) {
                    states.add(new State(state));
                }
            }
            response.states = states;
        }
    }
}
