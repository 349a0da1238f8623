package com.brineren.workflow.model;

import java.util.List;

/**
 * An approval required in the current state of a content.
 */
public interface StateApproval
{
    String getName();

    List<Approval> getApprovals();

    /**
     * User names assigned to the approval.
     */
    List<String> getAssignees();

    /**
     * User names whose approval is still awaited.
     */
    List<String> getPendingApprovers();
}
