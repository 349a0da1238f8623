/*
 * Base for the approval events, exposing the approval's name, a partial flag and the Confluence
 * page concerned, on top of WorkflowEvent.
 */
package com.brineren.workflow.event.approval;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.workflow.event.WorkflowEvent;

public interface ApprovalEvent extends WorkflowEvent
{
    String getApprovalName();

    boolean isPartial();

    AbstractPage getAbstractPage();
}
