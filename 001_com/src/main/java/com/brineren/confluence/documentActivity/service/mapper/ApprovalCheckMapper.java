/*
 * Converts a stored approval activity into an ApprovalCheck for the workflow model. The activity's
 * details carry JSON arrays of user keys, which are resolved through the UserAccessor into user
 * names. Rejectors and approvers end up in one approver array, and the activity's comment and
 * moment are attached to the last approver.
 */
package com.brineren.confluence.documentActivity.service.mapper;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class ApprovalCheckMapper {

    /**
     * Resolves the user keys stored in the activity details; keys with no matching user are
     * skipped.
     */
    private final UserAccessor userAccessor;

    public ApprovalCheckMapper(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public ApprovalCheck toApprovalCheck(Activity activity) {
        if (Objects.isNull(activity)) return null;

        ApprovalCheck approvalCheck = new ApprovalCheck();
        // The target is read without a null check, so any non-null activity must carry one.
        approvalCheck.setVersion(activity.getTarget().getTargetVersion());

        ActionDetails details = activity.getAction().getActionDetails();
        if (details != null) {
            approvalCheck.setName(details.getDetailValue(ActionDetailType.APPROVAL_NAME));

            String requiredApprovers = details.getDetailValue(ActionDetailType.APPROVAL_REQUIRED_APPROVERS);
            if (requiredApprovers != null) {
                List<String> requiredUsers = new ArrayList<>();
                toConfluenceUsers(requiredApprovers).forEach(user -> requiredUsers.add(user.getName()));
                approvalCheck.setRequiredApprovers(requiredUsers.toArray(new String[0]));
            }

            // Rejectors are added first as not approved, then approvers are appended as approved,
            // and the second setApprovers replaces the first array with the combined list. For
            // example, rejectors ["a"] and approvers ["b","c"] give [a(false), b(true), c(true)].
            List<Approver> users = new ArrayList<>();
            String rejectors = details.getDetailValue(ActionDetailType.APPROVAL_REJECTORS);
            if (rejectors != null) {
                toConfluenceUsers(rejectors).forEach(user -> users.add(toApprover(user, false)));
                approvalCheck.setApprovers(users.toArray(new Approver[0]));
            }

            String approvers = details.getDetailValue(ActionDetailType.APPROVAL_APPROVERS);
            if (approvers != null) {
                toConfluenceUsers(approvers).forEach(user -> users.add(toApprover(user, true)));
                approvalCheck.setApprovers(users.toArray(new Approver[0]));
            }

            String comment = details.getDetailValue(ActionDetailType.APPROVAL_COMMENT);
            // The comment and date are set only when a last approver exists, so an activity with
            // no resolvable users keeps neither.
            if (approvalCheck.getLastApprover() != null) {
                if (comment != null) {
                    approvalCheck.getLastApprover().setComment(comment);
                }

                // The activity moment is used as epoch milliseconds, as new Date(long) expects.
                approvalCheck.getLastApprover().setDate(new Date(activity.getMoment()));
            }
        }

        // The count is that of the users whose latest entry is an approval, which isApproved
        // compares with the minimum, so a fully approved activity reads back as approved.
        approvalCheck.setMinimumApproversRequired((int) Arrays.stream(approvalCheck.getMostRecentApprovers()).filter(Approver::isApproved).count());
        return approvalCheck;
    }

    /**
     * Parses a JSON array of user keys with Gson and looks up each key in order. Keys that resolve
     * to no user are dropped, so the result may be shorter than the input.
     */
    private List<ConfluenceUser> toConfluenceUsers(String jsonApprovers) {
        List<ConfluenceUser> result = new ArrayList<>();
        String[] approversUserKeys = new Gson().fromJson(jsonApprovers, String[].class);
        for (String approverUserKey : approversUserKeys) {
            UserKey userKey = new UserKey(approverUserKey);
            ConfluenceUser user = userAccessor.getUserByKey(userKey);
            if (user != null) {
                result.add(user);
            }
        }

        return result;
    }

    /**
     * Builds an approver holding only the user name and the approval flag; comment and date are
     * set later by the caller.
     */
    private Approver toApprover(ConfluenceUser user, boolean approved) {
        Approver approver = new Approver();
        approver.setUser(user.getName());
        approver.setApproved(approved);
        return approver;
    }
}
