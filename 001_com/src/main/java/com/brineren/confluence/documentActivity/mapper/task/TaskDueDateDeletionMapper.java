/*
 * Turns the removal of a task's due date, on a page or blog post, into an Activity typed
 * TASK/TASK_DUE_DATE_DELETED. map handles only the page and blog-post due-date-deleted events and
 * returns null otherwise. The three-argument buildActivity fetches the task's current
 * DueDateRecord and delegates to the four-argument overload. That overload takes the actor and
 * timestamp from the record but stores no due-date value, only the task name and the state
 * details.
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
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskDueDateDeletedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskDueDateDeletedEvent;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.WorkflowUserException;

public class TaskDueDateDeletionMapper extends GenericEventActivityMapper implements EventActivityMapper {

    public TaskDueDateDeletionMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    @Override
    public Activity map(ConfluenceEvent event) throws WorkflowUserException {
        // Both event types give the same Activity; only the content getter differs.
        if ( event instanceof PageTaskDueDateDeletedEvent ) {
            PageTaskDueDateDeletedEvent castEvent = (PageTaskDueDateDeletedEvent) event;
            return buildActivity(castEvent.getPage(), castEvent.getState(), castEvent.getTask());
        }

        if ( event instanceof BlogPostTaskDueDateDeletedEvent ) {
            BlogPostTaskDueDateDeletedEvent castEvent = (BlogPostTaskDueDateDeletedEvent) event;
            return buildActivity(castEvent.getBlogPost(), castEvent.getState(), castEvent.getTask());
        }

        // null signals an event this mapper does not handle.
        return null;
    }

    protected Activity buildActivity(AbstractPage content, PageState state, PageTask task) throws WorkflowUserException {
        // The overload below needs a non-null record, so this path relies on getCurrentDueDate
        // returning one for the task. Callers that already hold a specific DueDateRecord can call
        // the overload directly.
        return buildActivity(content, state, task, task.getCurrentDueDate());
    }

    /**
     * The actor is the record's performer, as in TaskDueDateMapper. No
     * TASK_DUE_DATE detail is added. dueDate must be non-null.
     */
    protected Activity buildActivity(AbstractPage content, PageState state, PageTask task, DueDateRecord dueDate) throws WorkflowUserException {
        Actor actor = actorUtils.buildActor(dueDate.getPerformer());
        ActionDetails actionDetails = new ActionDetails();

        actionDetails.addDetail(ActionDetailType.TASK_NAME, task.getName());
        // With no TASK_DUE_DATE detail, the resulting Activity does not record which due date was
        // removed.
        actionDetails.addAll(buildStateActionDetails(state));

        Action action = new Action(new ActionType(ActionType.Type.TASK, ActionType.Subtype.TASK_DUE_DATE_DELETED), actor, actionDetails);

        // The Activity's time is the record's getDate(), not its getDueDate(), which
        // TaskDueDateMapper stores as a detail instead.
        return new Activity(buildTarget(content), dueDate.getDate().getTime(), action);
    }
}
