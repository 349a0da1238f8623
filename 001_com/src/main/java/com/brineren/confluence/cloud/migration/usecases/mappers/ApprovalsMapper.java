/*
 * Turns a decorated approval check into a migration Approval. It copies the name and both labels,
 * raises a zero minimum to one, and writes a fixed credentials marker when the check asks for
 * credentials. Approvers are collected from the required-approver names and the approver user
 * names. They are resolved through UserAccessor and stored as user key strings. Names with no
 * matching user are dropped.
 */
package com.brineren.confluence.cloud.migration.usecases.mappers;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Approval;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.confluence.workflow.model.DecoratedApprovalCheck;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Mapper for approvals; unlike the activity mappers it does not extend ActivityMapper
 */
public class ApprovalsMapper {

    private final UserAccessor userAccessor;
    /**
     * Written as the credentials value whenever the check's credentials setting is non-zero.
     */
    private static final String USER_AND_PASSWORD = "user+password";

    public ApprovalsMapper(UserAccessor userAccessorManager) {
        userAccessor = userAccessorManager;
    }

    /**
     * A null check gives null, which StateMapper filters out of its approval list.
     */
    public Approval map(DecoratedApprovalCheck decoratedApproval) {
        if (decoratedApproval == null) {
            return null;
        }

        Approval approval = new Approval();

        approval.setName(decoratedApproval.getName());
        // A minimum of 0 becomes 1, so 0 gives 1 and 3 stays 3.
        approval.setMinimum(decoratedApproval.getMinimumApprovers() == 0 ? 1 : decoratedApproval.getMinimumApprovers());
        approval.setApproveLabel(decoratedApproval.getApproveLabel());
        approval.setRejectLabel(decoratedApproval.getRejectLabel());
        approval.setAssignable(decoratedApproval.getApproval().isAssignable());
        approval.setApprovers(getApprovers(decoratedApproval));
        // Any non-zero value sets the marker. Zero leaves credentials as the Approval's default.
        if (0 != decoratedApproval.getCredentials()) {
            approval.setCredentials(USER_AND_PASSWORD);
        }

        return approval;
    }

    private List<String> getApprovers(DecoratedApprovalCheck approval) {

        // With no underlying approval check the approver list is null, not empty.
        if (approval.getApprovalCheck() == null) {
            return null;
        }

        // The HashSet removes a name that is both required and listed as an approver. The final
        // order follows set iteration, not input order.
        Set<String> combinedApprovers = new HashSet<>();

        String[] requiredApprovers = approval.getApprovalCheck().getRequiredApprovers();
        if (requiredApprovers != null) {
            combinedApprovers.addAll(Arrays.asList(requiredApprovers));
        }

        Approver[] _approvers = approval.getApprovalCheck().getApprovers();
        if (_approvers != null) {
            combinedApprovers.addAll(Arrays.stream(_approvers).map(Approver::getUserName).collect(Collectors.toList()));
        }

        // getUserByName gives null for unknown names, and those entries are filtered out.
        List<ConfluenceUser> users = combinedApprovers.stream()
                .map(userAccessor::getUserByName)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        List<String> approvers = users.stream().map(user -> user.getKey().getStringValue()).collect(Collectors.toList());

        // An empty result becomes null. For example, if every name is unknown, the Approval
        // carries null approvers.
        return !approvers.isEmpty() ? approvers : null;
    }


}
