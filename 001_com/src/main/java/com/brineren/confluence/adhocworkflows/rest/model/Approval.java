/*
 * Extends AbstractApproval with the details of one workflow approval taken from an ApprovalAction.
 * These include user and group filters, custom labels, hints, the minimum number of approvers,
 * assignment rules and a due date. The constructor maps everything in one pass and adds the ASSIGN
 * action when the approver selector is not fixed. Approvers start as an empty list, and callers
 * fill it through addApprover. setExpandedGroupsMembers later swaps the filters for their expanded
 * forms.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.brineren.confluence.util.FancyDateFormatter;
import com.brineren.confluence.workflow.model.DecoratedApprovalCheck;
import com.brineren.workflow.model.ApprovalAction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "approval")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class Approval extends AbstractApproval
{
    boolean canAssign;

    private String hint;
    private String message;
    private List<Approver> approvers;
    private String filterGroups;
    private String filterUsers;
    private String filterExcludedUsers;
    private String dueDate;
    private String friendlyDueDate;
    private Integer minimumRequiredApprovers;
    private boolean isOneApproverOnly = false;
	private String approveLabel;
    private String rejectLabel;
    boolean rolesEnabled;

    public Approval() {
    	super();
    }
    
    public Approval(ApprovalAction approvalAction)
    {
        // Approve and reject are offered at this level only when the action has no assignments.
        // Once anyone is assigned, both flags are passed as false, and therefore no APPROVE or
        // REJECT action is added.
        super(approvalAction.getName(), approvalAction.isApproved(), approvalAction.isRejected(), approvalAction.getAssignments().size() == 0 && approvalAction.canApprove(), approvalAction.getAssignments().size() == 0 && approvalAction.canReject(), approvalAction.getSignatureType());

        this.filterUsers = approvalAction.getFilterUsers();
        this.filterGroups = approvalAction.getFilterGroups();
        this.filterExcludedUsers = approvalAction.getFilterExcludedUsers();
        this.approveLabel = approvalAction.getApproveLabel();
        this.rejectLabel = approvalAction.getRejectLabel();

        // Always starts empty. The constructor adds no approvers, so callers must add them
        // afterwards.
        approvers = new ArrayList<Approver>();

        hint = approvalAction.getHint();
        // Stays null unless more than one approver is required. A minimum of 0 or 1 therefore
        // serializes as an absent value.
        if (approvalAction.getMinimumApprovers() > 1)
        {
            minimumRequiredApprovers = approvalAction.getMinimumApprovers();
        }

        if (approvalAction.getSelector() != null)
        {
            // A selector that is not fixed lets users pick assignees. Only this case enables
            // assigning and the missing-assignees message.
            if (!approvalAction.getSelector().isFixed())
            {
                canAssign = true;

                int minimum = approvalAction.getSelector().getMinAssignees();

                // The hint becomes the message only when assignees are still short of the minimum.
                // For example, with a minimum of 2 and 1 assignment, the message is set. With a
                // minimum of 1, it never is.
                if (minimum > 1 && approvalAction.getAssignments().size() < minimum)
                    message = hint;
            }

            // Runs after the minimum check, so it overrides it: a minimum of 3 combined with
            // one-approver-only gives 1.
            if (approvalAction.getSelector().isOneApproverOnly())
            {
                isOneApproverOnly = true;
                minimumRequiredApprovers = 1;
            }
        }

        // Added after any APPROVE or REJECT from the super constructor. ASSIGN becomes the default
        // action only when neither of those was allowed.
        if (canAssign) {
            addAction(ValidActions.ASSIGN);

            // Roles are read only for the decorated type and only when assigning is possible. In
            // every other case, rolesEnabled stays false.
            if(approvalAction instanceof DecoratedApprovalCheck) {
                this.rolesEnabled = approvalAction.isRolesEnabled();
            }
        }
        
        // Both date fields stay null when there is no due date. Otherwise one holds a fixed
        // year-month-day string and the other a human-friendly rendering of the same date.
        if (approvalAction.getDueDate() != null)
        {
            dueDate = new SimpleDateFormat("yyyy-MM-dd").format(approvalAction.getDueDate());
            friendlyDueDate = FancyDateFormatter.decorateDateTimePretty(approvalAction.getDueDate(), false);
        }
    }

    public boolean isCanAssign()
    {
        return canAssign;
    }

    public boolean isRolesEnabled() {
        return rolesEnabled;
    }

    public void addApprover(Approver approver)
    {
        approvers.add(approver);
    }

    public List<Approver> getApprovers()
    {
        return approvers;
    }

    public void setApprovers(List<Approver> approvers) {
        this.approvers = approvers;
    }

    public String getHint()
    {
        return hint;
    }

    public String getMessage()
    {
        return message;
    }

    public String getDueDate()
    {
        return dueDate;
    }

    public String getFriendlyDueDate()
    {
        return friendlyDueDate;
    }

    public String getFilterGroups()
    {
        return filterGroups;
    }

    public String getFilterUsers()
    {
        return filterUsers;
    }

    public String getFilterExcludedUsers()
    {
        return filterExcludedUsers;
    }

    public Integer getMinimumRequiredApprovers()
    {
        return minimumRequiredApprovers;
    }

    public String getApproveLabel()
    {
        return approveLabel;
    }

    public String getRejectLabel()
    {
        return rejectLabel;
    }

    public boolean isOneApproverOnly()
    {
        return isOneApproverOnly;
    }

    /**
     * The expanded members replace the user filter, and only the groups that were not expanded
     * remain in the group filter.
     */
    public void setExpandedGroupsMembers(String expandedGroupsMembers, String notExpandedGroups)
    {
        filterUsers = expandedGroupsMembers;
        filterGroups = notExpandedGroups;
    }

}
