/*
 * Maps an APPROVAL activity of subtype APPROVAL_ASSIGNED into an ApprovalAssigned record with
 * action "assign". The shared approval mapping fills name, comment, version and time. This class
 * then separates the two parties: the participants of the APPROVAL_USER_ASSIGNED detail become the
 * user, and the action's actors become the assigner.
 */
package com.brineren.confluence.cloud.migration.usecases.mappers.activity.approval;

import com.brineren.confluence.cloud.migration.entity.domain.activity.approval.ApprovalAssigned;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;

public class ApprovalAssignedMapper extends ApprovalActivityMapper {
    private static final String APPROVAL_ASSIGNED_ACTION = "assign";

    /**
     * Returns null for a null activity; either user field stays unset when its source list or
     * detail is missing.
     */
    @Override
    public ApprovalAssigned map(Activity activity) {
        if (activity == null) {
            return null;
        }

        ApprovalAssigned assignment = new ApprovalAssigned();
        
        assignment = (ApprovalAssigned) super.map(assignment, activity);

        populateCommonFields(assignment, activity);
        assignment.setAction(APPROVAL_ASSIGNED_ACTION);

        if (activity.getAction() != null && activity.getAction().getActionDetails() != null
                && activity.getAction().getActionDetails().getDetail(ActionDetailType.APPROVAL_USER_ASSIGNED) != null) {
            // The assigned user comes from the detail's participants, not from the action's
            // actors, which fill the assigner below.
            assignment.setUser(actorListToPerformer(
                    activity.getAction().getActionDetails().getDetail(ActionDetailType.APPROVAL_USER_ASSIGNED).getParticipants()
            ));
        }

        if (activity.getAction() != null && activity.getAction().getActors() != null) {
            assignment.setAssigner(actorListToPerformer(activity.getAction().getActors()));
        }

        return assignment;
    }

    /**
     * Both type and subtype must match APPROVAL and APPROVAL_ASSIGNED; any null along the path
     * gives false.
     */
    @Override
    public boolean shouldApply(Activity activity) {
        if (activity == null) {
            return false;
        }

        return activity.getAction() != null
                && activity.getAction().getActionType() != null
                && ActionType.Type.APPROVAL.equals(activity.getAction().getActionType().getType())
                && ActionType.Subtype.APPROVAL_ASSIGNED.equals(activity.getAction().getActionType().getSubtype());
    }
}
