package com.brineren.workflow.event;

import com.brineren.workflow.model.Approval;

/**
 * Content approve event
 *
 */
public interface ContentApproveEvent extends WorkflowEvent
{
    /**
     * gets approval
     * @return approval
     */
    Approval getApproval();
}
