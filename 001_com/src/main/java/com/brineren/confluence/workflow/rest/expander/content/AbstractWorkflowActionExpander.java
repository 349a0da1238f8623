/*
 * Binds the expander request and response types to the content workflow pair, so content expanders
 * only supply an id and an expand method.
 */
package com.brineren.confluence.workflow.rest.expander.content;

import com.brineren.confluence.workflow.rest.expander.AbstractExpander;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowRequest;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowResponse;

public abstract class AbstractWorkflowActionExpander extends AbstractExpander<ContentWorkflowRequest, ContentWorkflowResponse> {



    public AbstractWorkflowActionExpander(final String id) {
        super(id);
    }
}
