/*
 * Maps a source activity whose action is an APPROVAL of subtype APPROVAL_APPROVED into an
 * ApprovalApproved record. shouldApply picks out the activity. map builds the record through the
 * shared approval mapping, then sets the action to "approve", the acting users, and whether an
 * electronic signature was used.
 */
package com.brineren.confluence.cloud.migration.usecases.mappers.activity.approval;

import com.brineren.confluence.cloud.migration.entity.domain.activity.approval.ApprovalApproved;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetail;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;

public class ApprovalApprovedMapper extends ApprovalActivityMapper {
    private static final String APPROVAL_APPROVED_ACTION = "approve";

    /**
     * Returns null for a null activity. Otherwise each optional part of the action is copied only
     * when present, so a missing actor list or signature detail leaves that field unset.
     */
    @Override
    public ApprovalApproved map(Activity activity) {
        if (activity == null) {
            return null;
        }

        ApprovalApproved approval = new ApprovalApproved();
        approval = (ApprovalApproved) super.map(approval, activity);

        populateCommonFields(approval, activity);
        approval.setAction(APPROVAL_APPROVED_ACTION);

        if (activity.getAction() != null && activity.getAction().getActors() != null) {
            approval.setUser(actorListToPerformer(activity.getAction().getActors()));
        }

        if (activity.getAction() != null && activity.getAction().getActionDetails() != null
                && activity.getAction().getActionDetails().getDetail(ActionDetailType.APPROVAL_SIGNATURE_TYPE) != null) {
            ActionDetail signatureType = activity.getAction().getActionDetails().getDetail(ActionDetailType.APPROVAL_SIGNATURE_TYPE);
            // True only for the two password-based signature types: a value of "PASSWORD" gives
            // true, while any other value, including null, gives false.
            approval.setESignature(ESIGNATURE_PASSWORD.equals(signatureType.getValue()) || ESIGNATURE_USER_PASSWORD.equals(signatureType.getValue()));
        }

        return approval;
    }

    /**
     * Matches only when both type and subtype are present and equal APPROVAL and
     * APPROVAL_APPROVED; a null activity, action or action type gives false.
     */
    @Override
    public boolean shouldApply(Activity activity) {
        if (activity == null) {
            return false;
        }

        return activity.getAction() != null
                && activity.getAction().getActionType() != null
                && ActionType.Type.APPROVAL.equals(activity.getAction().getActionType().getType())
                && ActionType.Subtype.APPROVAL_APPROVED.equals(activity.getAction().getActionType().getSubtype());
    }
}
