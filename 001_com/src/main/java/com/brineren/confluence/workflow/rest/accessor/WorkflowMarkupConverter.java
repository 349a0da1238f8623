package com.brineren.confluence.workflow.rest.accessor;

import com.brineren.confluence.workflow.rest.model.WorkflowMarkupResponse;
import com.brineren.workflow.WorkflowException;

/**
 * Parses workflow markup into its REST form.
 */
public interface WorkflowMarkupConverter {

    WorkflowMarkupResponse parseWorkflow(String markup) throws WorkflowException;
}
