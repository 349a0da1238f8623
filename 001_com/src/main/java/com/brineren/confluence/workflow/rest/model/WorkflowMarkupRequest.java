/*
 * Carries a model workflow to the expander code as an ExpanderRequest; the reference is final and
 * set only here.
 */
package com.brineren.confluence.workflow.rest.model;

import com.brineren.confluence.workflow.rest.expander.ExpanderRequest;

public class WorkflowMarkupRequest implements ExpanderRequest {

    public final com.brineren.confluence.workflow.Workflow workflow;

    public WorkflowMarkupRequest(com.brineren.confluence.workflow.Workflow workflow) {

        this.workflow = workflow;
    }
}
