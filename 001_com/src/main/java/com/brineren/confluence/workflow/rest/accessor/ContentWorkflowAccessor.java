/*
 * Declares how the REST layer gets a page's workflow status, built from the page and a workflow
 * action together with an admin flag and an expand string.
 */
package com.brineren.confluence.workflow.rest.accessor;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.adhocworkflows.rest.model.WorkflowAction;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowResponse;

/**
 * Builds the REST workflow status of a page.
 */
public interface ContentWorkflowAccessor {

    ContentWorkflowResponse makeContentWorkflowResponse(AbstractPage page, WorkflowAction workflowAction, boolean admin, String expand);
}
