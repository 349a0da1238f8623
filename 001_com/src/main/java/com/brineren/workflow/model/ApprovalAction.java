/*
 * Approval step that is assignable and selectable, exposing its approvals, its assigned approvers
 * split into pending and completed, user and group filters, a minimum approver count and the
 * labels for approve and reject.
 */
package com.brineren.workflow.model;

import java.util.List;

public interface ApprovalAction extends ApprovableAction, Assignable, Selectable
{
    List<Approval> getApprovals();

    List<Approval> getMostRecentApprovalsOnly();

    /**
     * Narrows Assignable's wildcard list to AssignedApprover, so callers reach approver data
     * without casting.
     */
    @Override
    List<AssignedApprover> getAssignments();

    List<AssignedApprover> getPendingAssignments();

    List<AssignedApprover> getCompletedAssignments();

    String getAssignerUserName(final String username);

    String getHint();

    String getFilterUsers();

    String getFilterGroups();

    String getFilterExcludedUsers();

    int getMinimumApprovers();

    String getApproveLabel();

    String getRejectLabel();

    /**
     * The due date of the approval, or null when it has none.
     */
    default java.util.Date getDueDate() {
        return null;
    }

    /**
     * Implementations that don't override this report roles as disabled.
     */
    default boolean isRolesEnabled() {
        return false;
    }
}
