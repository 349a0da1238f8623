/*
 * Bundles the page, the requested workflow action and an admin flag so they travel as one
 * ExpanderRequest, and exposes each through a getter.
 */
package com.brineren.confluence.workflow.rest.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.adhocworkflows.rest.model.WorkflowAction;
import com.brineren.confluence.workflow.rest.expander.ExpanderRequest;

public class ContentWorkflowRequest implements ExpanderRequest{

    /**
     * Package-private and not final, so classes in this package can change them after
     * construction; the constructor stores its arguments without checks.
     */
    AbstractPage page;
    WorkflowAction workflowAction;
    boolean admin;

    public ContentWorkflowRequest(AbstractPage page, WorkflowAction workflowAction, boolean admin) {
        this.page = page;
        this.workflowAction = workflowAction;
        this.admin = admin;
    }

    public AbstractPage getPage() {
        return page;
    }

    public WorkflowAction getWorkflowAction() {
        return workflowAction;
    }

    public boolean isAdmin() {
        return admin;
    }
}
