/*
 * Converts each approval of the workflow action into a response approval and stores the list in
 * the response. Each one carries a short name, filter lists, labels and per-approver status. With
 * no approvals the response gets an empty list.
 */
package com.brineren.confluence.workflow.rest.expander.content;

import com.brineren.confluence.adhocworkflows.rest.model.Approval;
import com.brineren.confluence.adhocworkflows.rest.model.Approver;
import com.brineren.confluence.workflow.rest.model.ContentApproval;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowRequest;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

public class ApprovalsExpander extends AbstractWorkflowActionExpander {

    public static final String EXPANDER = "approvals";

    public ApprovalsExpander() {
        super(EXPANDER);
    }

    @Override
    public void expand(ContentWorkflowResponse response, ContentWorkflowRequest request) {
        List<ContentApproval> contentApprovals = new ArrayList<>();
        if (request.getWorkflowAction().getApprovals() != null) {
            for (Approval approval : request.getWorkflowAction().getApprovals()) {
                ContentApproval contentApprovalStatus = new ContentApproval(approval.getName(), makeShortName(approval.getShortName()), approval.getMinimumRequiredApprovers(), approval.isRolesEnabled());
                // Filter strings are comma-separated and split into lists; StringUtils.split
                // treats adjacent separators as one, so no empty entries appear.
                contentApprovalStatus.filterUsers = Arrays.asList(StringUtils.split(approval.getFilterUsers(), ","));
                contentApprovalStatus.filterGroups = Arrays.asList(StringUtils.split(approval.getFilterGroups(), ","));
                contentApprovalStatus.filterExcludedUsers = Arrays.asList(StringUtils.split(approval.getFilterExcludedUsers(), ","));
                contentApprovalStatus.approveLabel = approval.getApproveLabel();
                contentApprovalStatus.rejectLabel = approval.getRejectLabel();
                contentApprovalStatus.isOneApproverOnly = approval.isOneApproverOnly();
                // Each approver keeps only its user, approved and rejected flags, and comment.
                for (Approver approver : approval.getApprovers()) {
                    ContentApproval.Approver contentApproverStatus = new ContentApproval.Approver(
                            approver.getUser(), approver.isApproved(), approver.isRejected(), approver.getComment());
                    contentApprovalStatus.approvers.add(contentApproverStatus);
                }
                contentApprovals.add(contentApprovalStatus);
            }
        }
        response.approvals = contentApprovals;
    }

    /**
     * Builds a two-letter upper-case code from the first letters of the first two space-separated
     * words, or from the first two characters of a single-word name. Examples: 'Quality review'
     * gives QR, 'Legal' gives LE, and a one-character name gives just that letter.
     */
    protected String makeShortName(final String name) {
        StringTokenizer stok = new StringTokenizer(name, " ");
        // Skips the first token so the next call reads the second word.
        stok.nextElement();
        StringBuilder shortName = new StringBuilder();
        // The name's first character stands for the first word.
        shortName.append(name.charAt(0));
        if (stok.hasMoreElements()) {
            shortName.append(stok.nextToken().charAt(0));
        } else if (name.length() > 1) {
            shortName.append(name.charAt(1));
        }
        return shortName.toString().toUpperCase();
    }

}
