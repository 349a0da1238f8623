/*
 * Records that a document left a workflow state. map picks out the page and blog post closed
 * events, and both feed buildStateCloseActivity with the new state and the previous one. The
 * activity is credited to the new state's performer and stamped with its date, while its details
 * describe the state being left, plus how long the document stayed in it. StatesMapper calls the
 * builder directly, right after the transition activity, for each state change that has a
 * predecessor.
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
import com.brineren.confluence.states.event.blogpost.BlogPostStateClosedEvent;
import com.brineren.confluence.states.event.page.PageStateClosedEvent;
import com.brineren.confluence.states.model.PageState;

public class StateClosedMapper extends GenericEventActivityMapper implements EventActivityMapper {

    public StateClosedMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    @Override
    public Activity map(ConfluenceEvent event) {

        if (event instanceof PageStateClosedEvent) {
            PageStateClosedEvent pageStateClosedEvent = (PageStateClosedEvent) event;
            return buildStateCloseActivity(pageStateClosedEvent.getPage(), pageStateClosedEvent.getState(), pageStateClosedEvent.getPreviousEvent());
        }

        if (event instanceof BlogPostStateClosedEvent) {
            BlogPostStateClosedEvent blogPostStateClosedEvent = (BlogPostStateClosedEvent) event;
            return buildStateCloseActivity(blogPostStateClosedEvent.getBlogPost(), blogPostStateClosedEvent.getState(), blogPostStateClosedEvent.getPreviousEvent());
        }
        // Events of any other type map to null.
        return null;
    }

    protected Activity buildStateCloseActivity(AbstractPage abstractPage, PageState targetState, PageState sourceState) {
        Actor actor = actorUtils.buildActor(targetState.getPerformer());

        ActionDetails details = new ActionDetails();
        // The details come from sourceState, the state being closed, not from targetState; when
        // there is no previous state, buildStateActionDetails receives null.
        details.addAll(buildStateActionDetails(sourceState));
        if (sourceState != null) {
            // Milliseconds between entering the previous state and entering the new one: dates
            // whose getTime() values are 1000 and 61000 give the string "60000".
            details.addDetail(ActionDetailType.STATE_TIME_LAPSED, String.valueOf(targetState.getDate().getTime() - sourceState.getDate().getTime()));
        }

        Action action = new Action(new ActionType(ActionType.Type.STATE, ActionType.Subtype.STATE_CLOSED), actor, details);
        return new Activity(buildTarget(abstractPage), targetState.getDate().getTime(), action);
    }

}
