/*
 * Builds an Activity when a task's due date expires. Only DefaultTaskDueDateExpiredEvent is
 * handled, and any other event gives null. No user performs an expiry, so the actor is the
 * workflow actor from actorUtils, and the time comes from the event's timestamp rather than from a
 * record. This map declares no WorkflowUserException, unlike the other task mappers.
 */
package com.brineren.confluence.documentActivity.mapper.task;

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
import com.brineren.confluence.tasks.event.DefaultTaskDueDateExpiredEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;

import java.util.Date;

public class TaskDueDateExpiryMapper extends GenericEventActivityMapper implements EventActivityMapper {

    public TaskDueDateExpiryMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    @Override
    public Activity map(ConfluenceEvent event) {
        if ( event instanceof DefaultTaskDueDateExpiredEvent ) {
            DefaultTaskDueDateExpiredEvent castEvent = (DefaultTaskDueDateExpiredEvent) event;
            // The event exposes its content, state and task under wider types. These casts require
            // them to be an AbstractPage, a PageState and a PageTask, or a ClassCastException is
            // thrown.
            return buildActivity((AbstractPage) castEvent.getContent(), (PageState) castEvent.getState(), (PageTask) castEvent.getTask(), castEvent.getTimestamp());
        }

        return null;
    }

    protected Activity buildActivity(AbstractPage content, PageState state, PageTask task, long timestamp) {
        // buildWorkflowActor takes no user, which matches an expiry having no human performer.
        Actor actor = actorUtils.buildWorkflowActor();
        ActionDetails actionDetails = new ActionDetails();

        actionDetails.addDetail(ActionDetailType.TASK_NAME, task.getName());
        actionDetails.addAll(buildStateActionDetails(state));

        Date expiredDate = task.getDueDate();
        // The due date is optional here; without one, only the name and state details are
        // recorded. When present, it is stored as decimal epoch milliseconds, so a Date 1500 ms
        // after the epoch becomes "1500".
        if (expiredDate != null) {
            actionDetails.addDetail(ActionDetailType.TASK_DUE_DATE, String.valueOf(expiredDate.getTime()));
        }

        Action action = new Action(new ActionType(ActionType.Type.TASK, ActionType.Subtype.TASK_DUE_DATE_EXPIRED), actor, actionDetails);

        // The time is the event's own timestamp, passed through unchanged.
        return new Activity(buildTarget(content), timestamp, action);
    }
}
