/*
 * Maps an APPROVAL activity of subtype APPROVAL_UNASSIGNED into an ApprovalUnassigned record with
 * action "unassign". After the shared approval fields, the participants of the
 * APPROVAL_USER_UNASSIGNED detail become the user and the action's actors become the assigner.
 * This mirrors the assigned mapping, using the opposite detail.
 */
package com.brineren.confluence.cloud.migration.usecases.mappers.activity.approval;

import com.brineren.confluence.cloud.migration.entity.domain.activity.approval.ApprovalUnassigned;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;

public class ApprovalUnassignedMapper extends ApprovalActivityMapper {
    private static final String APPROVAL_UNASSIGNED_ACTION = "unassign";

    /**
     * Returns null for a null activity; a missing detail or actor list leaves the matching field
     * unset rather than failing.
     */
    @Override
    public ApprovalUnassigned map(Activity activity) {
        if (activity == null) {
            return null;
        }

        ApprovalUnassigned unassignment = new ApprovalUnassigned();
        unassignment = (ApprovalUnassigned) super.map(unassignment, activity);

        populateCommonFields(unassignment, activity);
        unassignment.setAction(APPROVAL_UNASSIGNED_ACTION);

        if (activity.getAction() != null && activity.getAction().getActionDetails() != null
                && activity.getAction().getActionDetails().getDetail(ActionDetailType.APPROVAL_USER_UNASSIGNED) != null) {
            // Reads only the unassigned detail's participants, so an activity carrying just an
            // APPROVAL_USER_ASSIGNED detail leaves the user unset here.
            unassignment.setUser(actorListToPerformer(
                    activity.getAction().getActionDetails().getDetail(ActionDetailType.APPROVAL_USER_UNASSIGNED).getParticipants()
            ));
        }

        if (activity.getAction() != null && activity.getAction().getActors() != null) {
            unassignment.setAssigner(actorListToPerformer(activity.getAction().getActors()));
        }

        return unassignment;
    }

    /**
     * Both type and subtype must be present and equal APPROVAL and APPROVAL_UNASSIGNED.
     */
    @Override
    public boolean shouldApply(Activity activity) {
        if (activity == null) {
            return false;
        }

        return activity.getAction() != null
                && activity.getAction().getActionType() != null
                && ActionType.Type.APPROVAL.equals(activity.getAction().getActionType().getType())
                && ActionType.Subtype.APPROVAL_UNASSIGNED.equals(activity.getAction().getActionType().getSubtype());
    }
}
