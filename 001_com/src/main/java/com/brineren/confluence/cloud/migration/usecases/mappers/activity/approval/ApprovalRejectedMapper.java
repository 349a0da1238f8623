/*
 * Maps an APPROVAL activity of subtype APPROVAL_REJECTED into an ApprovalRejected record. It
 * follows the same steps as the approved mapping: shared approval fields first, then the action
 * "reject", the actors as the user, and the electronic signature flag taken from the
 * APPROVAL_SIGNATURE_TYPE detail.
 */
package com.brineren.confluence.cloud.migration.usecases.mappers.activity.approval;

import com.brineren.confluence.cloud.migration.entity.domain.activity.approval.ApprovalRejected;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetail;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;

public class ApprovalRejectedMapper extends ApprovalActivityMapper {
    private static final String APPROVAL_REJECTED_ACTION = "reject";

    /**
     * Returns null for a null activity. The cast after super.map holds because the shared mapping
     * returns the very object it was given.
     */
    @Override
    public ApprovalRejected map(Activity activity) {
        if (activity == null) {
            return null;
        }

        ApprovalRejected rejection = new ApprovalRejected();

        rejection = (ApprovalRejected) super.map(rejection, activity);

        populateCommonFields(rejection, activity);
        rejection.setAction(APPROVAL_REJECTED_ACTION);

        if (activity.getAction() != null && activity.getAction().getActors() != null) {
            rejection.setUser(actorListToPerformer(activity.getAction().getActors()));
        }

        if (activity.getAction() != null && activity.getAction().getActionDetails() != null
                && activity.getAction().getActionDetails().getDetail(ActionDetailType.APPROVAL_SIGNATURE_TYPE) != null) {
            ActionDetail signatureType = activity.getAction().getActionDetails().getDetail(ActionDetailType.APPROVAL_SIGNATURE_TYPE);
            // Set only when the detail exists: "USERID_AND_PASSWORD" or "PASSWORD" gives true and
            // any other value gives false. With no detail, the flag keeps whatever default
            // ApprovalRejected has.
            rejection.setESignature(ESIGNATURE_PASSWORD.equals(signatureType.getValue()) || ESIGNATURE_USER_PASSWORD.equals(signatureType.getValue()));
        }

        return rejection;
    }

    /**
     * False for a null activity, action or action type, and for any type and subtype other than
     * APPROVAL with APPROVAL_REJECTED.
     */
    @Override
    public boolean shouldApply(Activity activity) {
        if (activity == null) {
            return false;
        }

        return activity.getAction() != null
                && activity.getAction().getActionType() != null
                && ActionType.Type.APPROVAL.equals(activity.getAction().getActionType().getType())
                && ActionType.Subtype.APPROVAL_REJECTED.equals(activity.getAction().getActionType().getSubtype());
    }
}
