/*
 * Records an ordinary move of a document into a workflow state. map handles the page and blog post
 * transition events. StatesMapper calls buildStateTransitionActivity directly when a state has no
 * change reason but has a previous state, and buildInitialStateSetActivity when it has neither.
 * Both paths build a STATE_TRANSITION activity credited to the target state's performer and dated
 * by that state.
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
import com.brineren.confluence.states.event.blogpost.BlogPostStateTransitionEvent;
import com.brineren.confluence.states.event.page.PageStateTransitionEvent;
import com.brineren.confluence.states.model.PageState;

public class StateTransitionMapper extends GenericEventActivityMapper implements EventActivityMapper {

    public StateTransitionMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    @Override
    public Activity map(ConfluenceEvent event) {
        if (event instanceof PageStateTransitionEvent) {
            PageStateTransitionEvent pageStateTransitionEvent = (PageStateTransitionEvent) event;
            return buildStateTransitionActivity(pageStateTransitionEvent.getPage(), pageStateTransitionEvent.getState(), pageStateTransitionEvent.getPreviousEvent());
        }

        if (event instanceof BlogPostStateTransitionEvent) {
            BlogPostStateTransitionEvent blogPostStateTransitionEvent = (BlogPostStateTransitionEvent) event;
            return buildStateTransitionActivity(blogPostStateTransitionEvent.getBlogPost(), blogPostStateTransitionEvent.getState(), blogPostStateTransitionEvent.getPreviousEvent());
        }

        // Any other event type maps to null.
        return null;
    }

    /**
     * Builds a transition with no source state. The result differs from a regular transition only
     * in lacking the STATE_SOURCE detail; its type and subtype are the same.
     */
    protected Activity buildInitialStateSetActivity(AbstractPage abstractPage, PageState targetState) {
        return buildStateTransitionActivity(abstractPage, targetState, null);
    }

    protected Activity buildStateTransitionActivity(AbstractPage abstractPage, PageState targetState, PageState sourceState) {

        Actor actor = actorUtils.buildActor(targetState.getPerformer());

        ActionDetails details = new ActionDetails();
        details.addAll(buildStateActionDetails(targetState));

        // Unlike the override and init mappers, there is no fallback text: a null or empty comment
        // means no STATE_COMMENT detail at all. This path therefore never reads the change reason,
        // so it works when that reason is null, which is the case whenever StatesMapper calls it.
        if(targetState.getComment() != null && !targetState.getComment().isEmpty()) {
            details.addDetail(ActionDetailType.STATE_COMMENT, targetState.getComment());
        }

        // STATE_SOURCE holds the previous state's name; a null sourceState, as passed by
        // buildInitialStateSetActivity, leaves it out.
        if (sourceState != null) {
            details.addDetail(ActionDetailType.STATE_SOURCE, sourceState.getName());
        }

        Action action = new Action(new ActionType(ActionType.Type.STATE, ActionType.Subtype.STATE_TRANSITION), actor, details);
        return new Activity(buildTarget(abstractPage), targetState.getDate().getTime(), action);
    }

}
