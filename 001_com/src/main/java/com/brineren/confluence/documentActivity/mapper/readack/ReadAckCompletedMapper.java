/*
 * Turns a read-acknowledgement-completed event into an Activity on the acknowledged content,
 * credited to the workflow actor rather than a user. map filters by event type and hands off to
 * buildActivity, which ReadAcksMapper also calls directly for stored acknowledgement records.
 */
package com.brineren.confluence.documentActivity.mapper.readack;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Action;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.domain.entities.Actor;
import com.brineren.confluence.documentActivity.mapper.EventActivityMapper;
import com.brineren.confluence.documentActivity.mapper.GenericEventActivityMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.readack.events.ReadAckCompletedEventImpl;

public class ReadAckCompletedMapper extends GenericEventActivityMapper implements EventActivityMapper {

    public ReadAckCompletedMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    @Override
    public Activity map(ConfluenceEvent event) {

        if (event instanceof ReadAckCompletedEventImpl) {
            ReadAckCompletedEventImpl readAckCompletedEvent = (ReadAckCompletedEventImpl) event;
            // The event's content is cast to AbstractPage, so content of another type would throw
            // ClassCastException here. The acknowledgement timestamp, not the event's own time,
            // becomes the activity time.
            return buildActivity((AbstractPage) readAckCompletedEvent.getContent(), readAckCompletedEvent.getAckTimestamp());
        }

        // Any other event type yields null, so callers must skip a null activity.
        return null;
    }


    protected Activity buildActivity(AbstractPage abstractPage, long timestamp) {
        Actor actor = actorUtils.buildWorkflowActor();

        ActionDetails details = new ActionDetails();

        // Details stay empty: the type and subtype alone describe a completed read confirmation.
        Action action = new Action(new ActionType(ActionType.Type.READ_CONFIRMATION, ActionType.Subtype.READACK_COMPLETED), actor, details);
        return new Activity(buildTarget(abstractPage), timestamp, action);
    }
}
