/*
 * Records a workflow state reached through an override transition. map handles the page and blog
 * post override events, and StatesMapper calls buildActivity directly for states whose change
 * reason is ADMIN_OVERRIDE. The activity carries the new state's details, a comment, and the
 * previous state's name when there is one. It is credited to the new state's performer and dated
 * by the new state.
 */
package com.brineren.confluence.documentActivity.mapper.state;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Action;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.domain.entities.Actor;
import com.brineren.confluence.documentActivity.mapper.EventActivityMapper;
import com.brineren.confluence.documentActivity.mapper.GenericEventActivityMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.states.event.blogpost.BlogPostStateTransitionOverrideEvent;
import com.brineren.confluence.states.event.page.PageStateTransitionOverrideEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.WorkflowUserException;

public class StateOverrideMapper extends GenericEventActivityMapper implements EventActivityMapper {

    public StateOverrideMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    @Override
    public Activity map(ConfluenceEvent event) throws WorkflowUserException {

        if (event instanceof PageStateTransitionOverrideEvent) {
            PageStateTransitionOverrideEvent pageStateTransitionOverrideEvent = (PageStateTransitionOverrideEvent) event;
            return buildActivity(pageStateTransitionOverrideEvent.getPage(), pageStateTransitionOverrideEvent.getState(), pageStateTransitionOverrideEvent.getPreviousEvent());
        }

        if (event instanceof BlogPostStateTransitionOverrideEvent) {
            BlogPostStateTransitionOverrideEvent blogPostStateTransitionOverrideEvent = (BlogPostStateTransitionOverrideEvent) event;
            return buildActivity(blogPostStateTransitionOverrideEvent.getBlogPost(), blogPostStateTransitionOverrideEvent.getState(), blogPostStateTransitionOverrideEvent.getPreviousEvent());
        }

        // Any other event type maps to null.
        return null;
    }

    protected Activity buildActivity(AbstractPage abstractPage, PageState targetState, PageState sourceState) throws WorkflowUserException {

        Actor actor = actorUtils.buildActor(targetState.getPerformer());

        ActionDetails details = new ActionDetails();
        // The details describe the state being entered, as in StateInitMapper and
        // StateTransitionMapper.
        details.addAll(buildStateActionDetails(targetState));

        // A comment detail is added on both branches: the state's own comment when it is
        // non-empty, otherwise the translated label of its change reason. StateInitMapper repeats
        // this logic, so keep the two in step if either one changes.
        if(targetState.getComment() != null && !targetState.getComment().isEmpty()) {
            details.addDetail(ActionDetailType.STATE_COMMENT, targetState.getComment());
        } else {
            // getStateChangeReason() must not be null on this path, or the getI18nName() call
            // throws NullPointerException; StatesMapper reaches this only after matching
            // ADMIN_OVERRIDE.
            details.addDetail(ActionDetailType.STATE_COMMENT, ComalaI18nBean.getComalaI18nBean().getText(targetState.getStateChangeReason().getI18nName()));
        }

        // When there is no previous state, no STATE_SOURCE detail is added.
        if (sourceState != null) {
            details.addDetail(ActionDetailType.STATE_SOURCE, sourceState.getName());
        }

        Action action = new Action(new ActionType(ActionType.Type.STATE, ActionType.Subtype.STATE_OVERRIDE), actor, details);
        return new Activity(buildTarget(abstractPage), targetState.getDate().getTime(), action);
    }

}
