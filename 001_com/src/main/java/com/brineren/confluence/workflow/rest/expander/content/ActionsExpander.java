/*
 * Builds the list of actions the current user can take on the content's workflow and stores it in
 * the response. A parameters action comes first when the workflow action asks for parameters.
 * Unless parameters are still being initialised, a state change action follows when states exist.
 * Otherwise there is one approval action for each approval in which the user has at least one
 * right.
 */
package com.brineren.confluence.workflow.rest.expander.content;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.adhocworkflows.rest.model.Approval;
import com.brineren.confluence.adhocworkflows.rest.model.Approver;
import com.brineren.confluence.adhocworkflows.rest.model.User;
import com.brineren.confluence.workflow.rest.model.ContentAction;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowRequest;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ActionsExpander extends AbstractWorkflowActionExpander {

    public static final String EXPANDER = "actions";

    public ActionsExpander() {
        super(EXPANDER);
    }

    @Override
    public void expand(ContentWorkflowResponse response, ContentWorkflowRequest request) {

        List<ContentAction> contentActions = new ArrayList<>();

        // Approver entries are matched against this name to grant per-user rights.
        String currentUser = AuthenticatedUserThreadLocal.getUsername();

        if (request.getWorkflowAction().isInitParameters()
                || request.getWorkflowAction().isHasParameters()
                || request.getWorkflowAction().isShowParameters()) {
            contentActions.add(new ContentAction.ParametersAction(request.getWorkflowAction().getInputFields(),request.getWorkflowAction().isInitParameters()));
        }

        // While parameters are being initialised, only the parameters action is offered.
        if(!request.getWorkflowAction().isInitParameters()) {
            // States take precedence: when any exist, approvals are not examined.
            if (request.getWorkflowAction().getStates() != null && !request.getWorkflowAction().getStates().isEmpty()) {
                contentActions.add(new ContentAction.ChangeAction(request.getWorkflowAction().getStates()));
            } else if (request.getWorkflowAction().getApprovals() != null && !request.getWorkflowAction().getApprovals().isEmpty()) {
                for (Approval approval : request.getWorkflowAction().getApprovals()) {
                    List<User> involvedUsers = null;
                    List<String> actions = new ArrayList<>();
                    // Approval-level rights are the baseline; a matching approver can add approve
                    // or reject rights but never remove them.
                    boolean canApprove = approval.isCanApprove();
                    boolean canReject = approval.isCanReject();
                    boolean canAssign = approval.isCanAssign();
                    boolean canUnassign = false;
                    for (Approver approver : approval.getApprovers()) {
                        User approverUser = approver.getUser();
                        // Only a non-past entry for the current user counts, and canUnassign takes
                        // the value of the last such entry.
                        if (approverUser != null && approverUser.getName().equals(currentUser)  && !approver.isPast()) {
                            canApprove = canApprove || approver.isCanApprove();
                            canReject = canReject || approver.isCanReject();
                            canUnassign = approver.isCanRemove();
                        }
                    }
                    // Actions are listed in the set order approve, reject, assign, unassign.
                    // Example: an approval with no rights of its own and a current-user approver
                    // allowed to approve and remove gives approve, unassign.
                    if(canApprove){
                        actions.add("approve");
                    }
                    if(canReject){
                        actions.add("reject");
                    }
                    if(canAssign){
                        actions.add("assign");
                        // Involved users are sent only when assigning is possible; otherwise they
                        // stay null.
                        involvedUsers = request.getWorkflowAction().getInvolvedUsers();
                    }
                    if(canUnassign){
                        actions.add("unassign");
                    }

                    // Approvals giving the user no action are left out, and a blank signature type
                    // is sent as null.
                    if (!actions.isEmpty()) {
                        contentActions.add(new ContentAction.ApprovalAction(approval.getName(),
                                approval.getShortName(),
                                actions,
                                approval.getMessage(),
                                StringUtils.isNotBlank(approval.getSignatureType()) ? approval.getSignatureType() : null,
                                request.getWorkflowAction().getESignature(),
                                involvedUsers, request.getWorkflowAction().isRequireApprovalComment(),
                                request.getWorkflowAction().isHasSigning()));
                    }
                }
            }
        }
        // Always replaces the response's actions, with an empty list when nothing applies.
        response.actions = contentActions;
    }
}
