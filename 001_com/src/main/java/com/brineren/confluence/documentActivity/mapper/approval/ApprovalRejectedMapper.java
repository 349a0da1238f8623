/*
 * Turns a reject event for a page or a blog post into one Activity with type APPROVAL and subtype
 * APPROVAL_REJECTED. map checks the event's class and builds an activity only for partial events,
 * using the check's last approver. Every other input gives null. ApprovalsMapper also calls
 * buildActivity for every approver of a check whose isApproved is false. Apart from how the actor
 * is found and the subtype, the steps match the approve mapper.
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
import com.brineren.confluence.workflow.events.BlogPostApprovalRejectEvent;
import com.brineren.confluence.workflow.events.PageApprovalRejectEvent;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.workflow.model.SignatureType;

public class ApprovalRejectedMapper extends GenericEventActivityMapper implements EventActivityMapper
{
    /**
     * Hands the actor helper to GenericEventActivityMapper; buildActivity reads it from there
     * through the inherited actorUtils field.
     */
    public ApprovalRejectedMapper(ActorUtils actorUtils)
    {
        super(actorUtils);
    }

    @Override
    public Activity map(ConfluenceEvent event) throws WorkflowUserException
    {
        // Page and blog post reject events are separate classes, so each branch repeats the same
        // steps on its own type.
        if((event instanceof PageApprovalRejectEvent))
        {
            PageApprovalRejectEvent pageApprovalRejectEvent = (PageApprovalRejectEvent) event;
            // A non-partial reject event is not mapped and reaches the null return below, the same
            // as an event of an unrelated class.
            if(pageApprovalRejectEvent.isPartial())
                return buildActivity(pageApprovalRejectEvent.getAbstractPage(),pageApprovalRejectEvent.getState(),
                        pageApprovalRejectEvent.getApprovalCheck(),pageApprovalRejectEvent.getApprovalCheck().getLastApprover());
        }
        else if (event instanceof BlogPostApprovalRejectEvent)
        {
            BlogPostApprovalRejectEvent blogPostApprovalRejectEvent = (BlogPostApprovalRejectEvent) event;
            if(blogPostApprovalRejectEvent.isPartial())
                return buildActivity(blogPostApprovalRejectEvent.getAbstractPage(),blogPostApprovalRejectEvent.getState(),
                        blogPostApprovalRejectEvent.getApprovalCheck(),blogPostApprovalRejectEvent.getApprovalCheck().getLastApprover());
        }
        // Null signals that no activity came from this event; callers must handle it.
        return null;
    }

    /**
     * Builds the actor, the base approval details (check name, check id, approver comment), the
     * optional signature entries, the role and state details, and finally the action and target.
     * The approver must not be null, because its user name and comment are read before the null
     * test below.
     */
    protected Activity buildActivity(AbstractPage page, PageState state, ApprovalCheck approvalCheck, Approver approver) throws WorkflowUserException
    {
        // The actor comes from the approver's user name, while the approve mapper builds it from
        // getPerformer.
        final Actor actor = actorUtils.buildActor(approver.getUserName());
        final ActionDetails actionDetails = buildApprovalsActionDetails(approvalCheck.getName(), approvalCheck.getId(), approver.getComment());
        // Signature entries appear only when the signature type is not NONE; then getESignature
        // must return a value, and both entries store toString text.
        if(approver!=null && approver.getSignatureType()!= SignatureType.NONE)
        {
            actionDetails.addDetail(ActionDetailType.APPROVAL_SIGNATURE_MODE,approver.getESignature().toString());
            actionDetails.addDetail(ActionDetailType.APPROVAL_SIGNATURE_TYPE,approver.getSignatureType().toString());
        }
        // Role and state details are appended after any signature entries, using the approver's
        // role and the state given by the caller.
        actionDetails.addAll(buildRoleNameActionDetails(approver.getRole()));
        actionDetails.addAll(buildStateActionDetails(state));
        final ActionType actionType = new ActionType(ActionType.Type.APPROVAL, ActionType.Subtype.APPROVAL_REJECTED);
        final Action action = new Action(actionType,actor,actionDetails);
        // The time is the approver's own date, so several rejections rebuilt together each keep
        // their own time.
        return new Activity(buildTarget(page),approver.getDate().getTime(),action);
    }
}
