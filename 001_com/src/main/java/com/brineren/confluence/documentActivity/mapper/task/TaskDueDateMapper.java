/*
 * Records the setting or changing of a task's due date on a page or blog post as an Activity. map
 * accepts four event types (created and updated, each for pages and blog posts) and returns null
 * for any other. Created and updated events end in the same TASK/TASK_DUE_DATE action, so the
 * resulting Activity does not tell them apart. The three-argument buildActivity fetches the task's
 * current DueDateRecord. The four-argument overload turns that record into the actor, the details
 * and the timestamp.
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
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskDueDateCreatedEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskDueDateUpdatedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskDueDateCreatedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskDueDateUpdatedEvent;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.WorkflowUserException;

public class TaskDueDateMapper extends GenericEventActivityMapper implements EventActivityMapper {

    public TaskDueDateMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    @Override
    public Activity map(ConfluenceEvent event) throws WorkflowUserException {
        if ( event instanceof PageTaskDueDateCreatedEvent ) {
            PageTaskDueDateCreatedEvent castEvent = (PageTaskDueDateCreatedEvent) event;
            return buildActivity(castEvent.getPage(), castEvent.getState(), castEvent.getTask());
        }

        if ( event instanceof BlogPostTaskDueDateCreatedEvent ) {
            BlogPostTaskDueDateCreatedEvent castEvent = (BlogPostTaskDueDateCreatedEvent) event;
            return buildActivity(castEvent.getBlogPost(), castEvent.getState(), castEvent.getTask());
        }

        // Update events follow exactly the same path as creation events, and nothing here marks
        // which of the two occurred.
        if ( event instanceof PageTaskDueDateUpdatedEvent ) {
            PageTaskDueDateUpdatedEvent castEvent = (PageTaskDueDateUpdatedEvent) event;
            return buildActivity(castEvent.getPage(), castEvent.getState(), castEvent.getTask());
        }

        if ( event instanceof BlogPostTaskDueDateUpdatedEvent ) {
            BlogPostTaskDueDateUpdatedEvent castEvent = (BlogPostTaskDueDateUpdatedEvent) event;
            return buildActivity(castEvent.getBlogPost(), castEvent.getState(), castEvent.getTask());
        }

        // Any other event, including a due-date deletion or expiry, yields null.
        return null;
    }

    protected Activity buildActivity(AbstractPage content, PageState state, PageTask task) throws WorkflowUserException {
        // The record must be non-null, because the overload below reads its performer, due date
        // and date without checks.
        return buildActivity(content, state, task, task.getCurrentDueDate());
    }

    protected Activity buildActivity(AbstractPage content, PageState state, PageTask task, DueDateRecord dueDate) throws WorkflowUserException {
        // The actor is whoever made this due-date record, not the task's creator.
        Actor actor = actorUtils.buildActor(dueDate.getPerformer());
        ActionDetails actionDetails = new ActionDetails();

        actionDetails.addDetail(ActionDetailType.TASK_NAME, task.getName());
        // The due value is stored as text through String.valueOf of getDueDate().getTime(), so the
        // detail holds a string rather than a date object.
        actionDetails.addDetail(ActionDetailType.TASK_DUE_DATE, String.valueOf(dueDate.getDueDate().getTime()));
        actionDetails.addAll(buildStateActionDetails(state));

        Action action = new Action(new ActionType(ActionType.Type.TASK, ActionType.Subtype.TASK_DUE_DATE), actor, actionDetails);
        // The Activity's time is the record's getDate(), while the due value itself sits in the
        // detail above; the two are distinct fields of the record.
        return new Activity(buildTarget(content), dueDate.getDate().getTime(), action);
    }
}
