/*
 * Turns an approval-unassigned event into one Activity with type APPROVAL and subtype
 * APPROVAL_UNASSIGNED. The activity records who removed an assignee and which user was removed.
 * map accepts one event class only and passes the check's current assignment to buildActivity.
 * ApprovalsMapper also calls buildActivity for each UNASSIGNMENT history entry that has an
 * assignee.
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
import com.brineren.confluence.workflow.events.DefaultApprovalUnassignedEvent;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.workflow.model.Assignment;

public class ApprovalUnassignedMapper extends GenericEventActivityMapper implements EventActivityMapper
{
    public ApprovalUnassignedMapper(ActorUtils actorUtils)
    {
        super(actorUtils);
    }

    @Override
    public Activity map(ConfluenceEvent event) throws WorkflowUserException
    {
        // Only DefaultApprovalUnassignedEvent is recognised, and it supplies its state through
        // getPageState rather than getState.
        if (event instanceof DefaultApprovalUnassignedEvent)
        {
            DefaultApprovalUnassignedEvent defaultApprovalUnassignedEvent = (DefaultApprovalUnassignedEvent) event;
            return buildActivity(defaultApprovalUnassignedEvent.getAbstractPage(),
                    defaultApprovalUnassignedEvent.getApprovalCheck(),
                    defaultApprovalUnassignedEvent.getPageState(),
                    defaultApprovalUnassignedEvent.getApprovalCheck().getCurrentAssignment());
        }
        return null;
    }

    /**
     * The parameter order differs from the other approval mappers: the check comes before the
     * state, and callers must pass them in that order.
     */
    protected Activity buildActivity(AbstractPage page, ApprovalCheck approvalCheck, PageState state, Assignment assignment) throws WorkflowUserException
    {
        final Actor actor = actorUtils.buildActor(assignment.getPerformer());
        final ActionDetails actionDetails = buildApprovalsActionDetails(approvalCheck.getName(),approvalCheck.getId(),assignment.getComment());
        // The removed user is built as a full Actor so the unassigned detail can carry both its id
        // and the actor object, with null in the third argument.
        final Actor user = actorUtils.buildActor(assignment.getAssignee());
        actionDetails.addDetail(ActionDetailType.APPROVAL_USER_UNASSIGNED, user.getId(), null, user);
        // No role details are added here, unlike the assigned mapper, so this path never casts the
        // assignment to AssigneeHistory.
        actionDetails.addAll(buildStateActionDetails(state));
        final ActionType actionType = new ActionType(ActionType.Type.APPROVAL, ActionType.Subtype.APPROVAL_UNASSIGNED);
        final Action action = new Action(actionType,actor,actionDetails);
        // The time is the assignment's own date, not the time of mapping.
        return new Activity(buildTarget(page),assignment.getDate().getTime(),action);
    }
}
