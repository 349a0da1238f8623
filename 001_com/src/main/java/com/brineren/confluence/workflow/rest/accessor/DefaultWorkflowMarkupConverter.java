/*
 * Parses workflow markup into a Workflow and returns a response filled in by the single registered
 * expander under the id "workflow". Markup that parses to null gives a null response, and a
 * WorkflowException from the parser reaches the caller.
 */
package com.brineren.confluence.workflow.rest.accessor;

import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.parser.WorkflowParser;
import com.brineren.confluence.workflow.rest.expander.AbstractExpandersHandler;
import com.brineren.confluence.workflow.rest.expander.markup.WorkflowMarkupExpander;
import com.brineren.confluence.workflow.rest.model.WorkflowMarkupRequest;
import com.brineren.confluence.workflow.rest.model.WorkflowMarkupResponse;
import com.brineren.workflow.WorkflowException;

@Deprecated
public class DefaultWorkflowMarkupConverter extends AbstractExpandersHandler<WorkflowMarkupRequest, WorkflowMarkupResponse> implements WorkflowMarkupConverter {
    private final WorkflowParser workflowParser;

    public DefaultWorkflowMarkupConverter(WorkflowParser workflowParser) {
        this.workflowParser = workflowParser;

        // registering the expanders for the AbstractExpandersHandler
        this.addExpander(new WorkflowMarkupExpander());
    }

    @Override
    public WorkflowMarkupResponse parseWorkflow(String markup) throws WorkflowException {
        Workflow workflow = workflowParser.parseWorkflow(markup);
        if (workflow == null) {
            return null;
        }

        WorkflowMarkupResponse response = new WorkflowMarkupResponse();
        // Only the "workflow" id is requested, so the registered expander is the only one that
        // runs.
        expand(response, new WorkflowMarkupRequest(workflow), "workflow");
        return response;
    }
}
