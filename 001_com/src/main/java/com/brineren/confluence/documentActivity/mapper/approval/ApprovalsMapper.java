/*
 * Rebuilds every approval activity of one approval check from stored check data rather than from
 * events. It reuses the buildActivity methods of the four event mappers, which it creates over one
 * shared ActorUtils. Approver decisions are tied to the page as it was at the check's version.
 * Assignment changes are tied to the version named by the page state.
 */
package com.brineren.confluence.documentActivity.mapper.approval;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApprovalsMapper
{
    private final PageManager pageManager;

    private final ApprovalApprovedMapper approvalApprovedMapper;
    private final ApprovalAssignedMapper approvalAssignedMapper;
    private final ApprovalRejectedMapper approvalRejectedMapper;
    private final ApprovalUnassignedMapper approvalUnassignedMapper;

    /**
     * The four mappers are created here rather than injected, and all share the given actorUtils.
     */
    public ApprovalsMapper(PageManager pageManager, ActorUtils actorUtils)
    {
        this.pageManager = pageManager;
        this.approvalApprovedMapper = new ApprovalApprovedMapper(actorUtils);
        this.approvalAssignedMapper = new ApprovalAssignedMapper(actorUtils);
        this.approvalRejectedMapper = new ApprovalRejectedMapper(actorUtils);
        this.approvalUnassignedMapper = new ApprovalUnassignedMapper(actorUtils);
    }

    /**
     * Returns approver activities first, in the order of getApprovers, then assignment activities
     * in history order, or an empty list when neither source yields any. Exceptions from page
     * lookup or from the mappers propagate to the caller.
     */
    public List<Activity> buildApprovalActivities(PageState state, ApprovalCheck approvalCheck) throws Exception
    {
        final List<Activity> activities = new ArrayList<>();
        AbstractPage page = state.getPage();
        // Looks up the page at the version the check was made on. The result is cast to
        // AbstractPage when passed on, so it must be page or blog post content.
        ContentEntityObject pageEntity = pageManager.getOtherVersion(page, approvalCheck.getVersion());
        // Arrays.asList needs getApprovers to return a non-null array; a zero-length array gives
        // an empty list and skips the loop.
        final List<Approver> approvers = Arrays.asList(approvalCheck.getApprovers());
        if (!approvers.isEmpty())
        {
            for (Approver approver : approvers)
            {
                // Each approver gives exactly one activity. The partial test from the mappers' map
                // methods does not apply here, so every approver whose isApproved is false goes to
                // the reject mapper.
                if (approver.isApproved())
                    activities.add(approvalApprovedMapper.buildActivity((AbstractPage) pageEntity, state, approvalCheck, approver));
                else
                    activities.add(approvalRejectedMapper.buildActivity((AbstractPage) pageEntity, state, approvalCheck, approver));
            }
        }
        // The variable now holds the version named by the state, so assignment activities point at
        // that version rather than at the check's version.
        pageEntity = pageManager.getOtherVersion(page, state.getVersion());
        final List<ApprovalCheck.AssigneeHistory> assignments = approvalCheck.getAssigneeHistory();
        // The history may be null or empty, and either skips the loop.
        if (assignments != null && !assignments.isEmpty())
        {
            for (ApprovalCheck.AssigneeHistory assignment : assignments)
            {
                // Entries of other types, and entries with no assignee, are skipped. For example,
                // the history [ASSIGNMENT to user A, UNASSIGNMENT with null assignee, ASSIGNMENT
                // to user B] gives two assigned activities.
                if (ApprovalCheck.AssigneeHistoryType.ASSIGNMENT.equals(assignment.getType()))
                {
                    if(assignment.getAssignee()!=null)
                        activities.add(approvalAssignedMapper.buildActivity((AbstractPage) pageEntity, state, approvalCheck, assignment));
                }
                else if(ApprovalCheck.AssigneeHistoryType.UNASSIGNMENT.equals(assignment.getType()))
                {
                    // The unassigned mapper takes the check before the state, so the arguments
                    // here are in a different order than in the assigned call above.
                    if(assignment.getAssignee()!=null)
                        activities.add(approvalUnassignedMapper.buildActivity((AbstractPage) pageEntity, approvalCheck, state, assignment));
                }
            }
        }
        return activities;
    }
}
