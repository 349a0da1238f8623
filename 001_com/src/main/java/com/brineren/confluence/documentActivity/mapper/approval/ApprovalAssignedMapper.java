/*
 * Turns an approval-assigned event for a page or a blog post into one Activity with type APPROVAL
 * and subtype APPROVAL_ASSIGNED. The activity records both who made the assignment and who was
 * assigned. map picks a branch by event class, takes the check's current assignment and calls
 * buildActivity; unlike the approve and reject mappers, it does not test whether the event is
 * partial. ApprovalsMapper also calls buildActivity once for each ASSIGNMENT entry with an
 * assignee in a check's assignee history.
 */
package com.brineren.confluence.documentActivity.mapper.approval;

import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Action;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetail;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.domain.entities.Actor;
import com.brineren.confluence.documentActivity.mapper.EventActivityMapper;
import com.brineren.confluence.documentActivity.mapper.GenericEventActivityMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.WorkflowUserException;
import com.brineren.confluence.workflow.events.BlogPostApprovalAssignedEvent;
import com.brineren.confluence.workflow.events.PageApprovalAssignedEvent;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.workflow.model.Assignment;

public class ApprovalAssignedMapper extends GenericEventActivityMapper implements EventActivityMapper
{
    public ApprovalAssignedMapper(ActorUtils actorUtils)
    {
        super(actorUtils);
    }

    @Override
    public Activity map(ConfluenceEvent event) throws WorkflowUserException
    {
        // Every event of either class is mapped; only events of neither class return null.
        if((event instanceof PageApprovalAssignedEvent))
        {
            PageApprovalAssignedEvent pageApprovalAssignedEvent = (PageApprovalAssignedEvent) event;
            return buildActivity(pageApprovalAssignedEvent.getAbstractPage(),pageApprovalAssignedEvent.getState(),
                    pageApprovalAssignedEvent.getApprovalCheck(),pageApprovalAssignedEvent.getApprovalCheck().getCurrentAssignment());
        }
        else if (event instanceof BlogPostApprovalAssignedEvent)
        {
            BlogPostApprovalAssignedEvent blogPostApprovalAssignedEvent = (BlogPostApprovalAssignedEvent) event;
            return buildActivity(blogPostApprovalAssignedEvent.getAbstractPage(),blogPostApprovalAssignedEvent.getState(),
                    blogPostApprovalAssignedEvent.getApprovalCheck(),blogPostApprovalAssignedEvent.getApprovalCheck().getCurrentAssignment());
        }
        return null;
    }

    /**
     * The actor is the assignment's performer, while the assignee becomes a separate detail. The
     * order of calls makes the base approval details come before the assignee, role and state
     * entries.
     */
    protected Activity buildActivity(AbstractPage page, PageState state, ApprovalCheck approvalCheck, Assignment assignment) throws WorkflowUserException
    {
        final Actor actor = actorUtils.buildActor(assignment.getPerformer());
        final ActionDetails actionDetails = buildApprovalsActionDetails(approvalCheck.getName(),approvalCheck.getId(),assignment.getComment());
        final Actor assignedUser = actorUtils.buildActor(assignment.getAssignee());
        // The assigned-user detail carries the assignee's id as its value, null in the third
        // argument, and the full Actor so the assignee's actor data is kept with the entry.
        actionDetails.addDetail(ActionDetailType.APPROVAL_USER_ASSIGNED, assignedUser.getId(), null, assignedUser);
        // The assignment is cast to ApprovalCheck.AssigneeHistory to read its role name, so any
        // Assignment passed in must be that subtype or a ClassCastException is thrown. History
        // entries passed by ApprovalsMapper meet this by their declared type.
        actionDetails.addAll(buildRoleNameActionDetails(((ApprovalCheck.AssigneeHistory) assignment).getRolename()));
        actionDetails.addAll(buildStateActionDetails(state));
        final ActionType actionType = new ActionType(ActionType.Type.APPROVAL, ActionType.Subtype.APPROVAL_ASSIGNED);
        final Action action = new Action(actionType,actor,actionDetails);
        // The time comes from the assignment's date, so an activity rebuilt from stored history
        // carries that entry's time rather than the time of mapping.
        return new Activity(buildTarget(page),assignment.getDate().getTime(),action);
    }
}
