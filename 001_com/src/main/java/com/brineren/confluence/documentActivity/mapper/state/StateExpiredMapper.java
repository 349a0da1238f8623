/*
 * Records that a workflow state has expired. map accepts only state-expire events and passes their
 * page, state and timestamp to buildActivity. That method credits the workflow actor from
 * ActorUtils rather than a user, adds the state's details and its expiration date, and dates the
 * activity by the event timestamp.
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
import com.brineren.confluence.states.event.StateExpireEvent;
import com.brineren.confluence.states.model.PageState;

import java.util.Date;

public class StateExpiredMapper extends GenericEventActivityMapper implements EventActivityMapper {

    public StateExpiredMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    @Override
    public Activity map(ConfluenceEvent event) {

        if (event instanceof StateExpireEvent) {
            StateExpireEvent stateExpireEvent = (StateExpireEvent) event;
            return buildActivity(stateExpireEvent.getAbstractPage(), stateExpireEvent.getState(), stateExpireEvent.getTimestamp());
        }
        // Other events yield null.
        return null;
    }

    protected Activity buildActivity(AbstractPage abstractPage, PageState state, long timestamp) {
        Actor actor = actorUtils.buildWorkflowActor();

        ActionDetails details = new ActionDetails();
        details.addAll(buildStateActionDetails(state));
        // The expiration date goes under NEW_EXPIRY_DATE as epoch milliseconds, matching
        // StateDueDateMapper. A state without one gets no such detail, but the activity is still
        // built.
        Date expiredDate = state.getExpirationDate();

        if (expiredDate != null) {
            details.addDetail(ActionDetailType.NEW_EXPIRY_DATE, String.valueOf(expiredDate.getTime()));
        }

        Action action = new Action(new ActionType(ActionType.Type.STATE, ActionType.Subtype.STATE_EXPIRED), actor, details);
        // The timestamp argument, not the expiration date, dates the activity, so the activity
        // time and the reported expiry date are independent values.
        return new Activity(buildTarget(abstractPage), timestamp, action);
    }


}
