/*
 * Turns an approve event for a page or a blog post into one Activity with type APPROVAL and
 * subtype APPROVAL_APPROVED. map checks the event's class. Only when the event reports itself as
 * partial does it take the page, state, approval check and the check's last approver from it and
 * pass them to buildActivity. Every other input gives null. ApprovalsMapper also calls
 * buildActivity directly, once for each approved approver of a check, with no partial test.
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
import com.brineren.confluence.workflow.events.BlogPostApprovalApproveEvent;
import com.brineren.confluence.workflow.events.PageApprovalApproveEvent;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.workflow.model.SignatureType;

public class ApprovalApprovedMapper extends GenericEventActivityMapper implements EventActivityMapper
{
    /**
     * Passes the actor helper up to GenericEventActivityMapper, whose actorUtils field
     * buildActivity reads when it turns users into actors.
     */
    public ApprovalApprovedMapper(ActorUtils actorUtils)
    {
        super(actorUtils);
    }

    @Override
    public Activity map(ConfluenceEvent event) throws WorkflowUserException
    {
        // Page and blog post events are checked as separate classes, so each branch repeats the
        // same extraction from its own event type.
        if((event instanceof PageApprovalApproveEvent))
        {
            PageApprovalApproveEvent pageApprovalApproveEvent = (PageApprovalApproveEvent) event;
            // Only partial approvals are mapped here; a non-partial approve event falls through to
            // the null return, as does an event of any other class.
            if(pageApprovalApproveEvent.isPartial())
                return buildActivity(pageApprovalApproveEvent.getAbstractPage(),pageApprovalApproveEvent.getState(),
                        pageApprovalApproveEvent.getApprovalCheck(),pageApprovalApproveEvent.getApprovalCheck().getLastApprover());
        }
        else if (event instanceof BlogPostApprovalApproveEvent)
        {
            BlogPostApprovalApproveEvent blogPostApprovalApproveEvent = (BlogPostApprovalApproveEvent) event;
            if(blogPostApprovalApproveEvent.isPartial())
                return buildActivity(blogPostApprovalApproveEvent.getAbstractPage(),blogPostApprovalApproveEvent.getState(),
                        blogPostApprovalApproveEvent.getApprovalCheck(),blogPostApprovalApproveEvent.getApprovalCheck().getLastApprover());
        }
        // Null means this mapper made no activity for the event, so callers must expect it.
        return null;
    }

    /**
     * Builds the activity in a fixed order: the actor, the base approval details (check name,
     * check id, approver comment), optional signature details, role details, state details, then
     * the action and target. The approver must not be null, because its performer is read first
     * and a null approver throws before any later check.
     */
    protected Activity buildActivity(AbstractPage page, PageState state, ApprovalCheck approvalCheck, Approver approver) throws WorkflowUserException
    {
        final Actor actor = actorUtils.buildActor(approver.getPerformer());
        final ActionDetails actionDetails = buildApprovalsActionDetails(approvalCheck.getName(), approvalCheck.getId(), approver.getComment());
        // Signature entries are added only when the signature type is not NONE, and then
        // getESignature must return a value; both entries are stored as the toString of their
        // values.
        if(approver!=null && approver.getSignatureType()!= SignatureType.NONE)
        {
            actionDetails.addDetail(ActionDetailType.APPROVAL_SIGNATURE_MODE, approver.getESignature().toString());
            actionDetails.addDetail(ActionDetailType.APPROVAL_SIGNATURE_TYPE, approver.getSignatureType().toString());
        }
        // Role details come from the approver's role and state details from the page state passed
        // in; the shared parent helpers build both.
        actionDetails.addAll(buildRoleNameActionDetails(approver.getRole()));
        actionDetails.addAll(buildStateActionDetails(state));
        final ActionType actionType = new ActionType(ActionType.Type.APPROVAL, ActionType.Subtype.APPROVAL_APPROVED);
        final Action action = new Action(actionType,actor,actionDetails);
        // The activity's time comes from the approver's own date, not from the event. buildTarget
        // names the page that was passed in, which ApprovalsMapper looks up at the check's
        // version.
        return new Activity(buildTarget(page),approver.getDate().getTime(),action);
    }
}
