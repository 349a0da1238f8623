/*
 * Turns a task-deletion event on a page or blog post into an Activity for the document activity
 * feed. map dispatches on the page or blog-post event type and returns null for anything else.
 * buildActivity draws the actor, the optional comment and the timestamp from the task's deletion
 * record, obtained through getDeletion(). It adds the task name and the workflow-state details,
 * and types the Action TASK/TASK_DELETION.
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
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskDeletedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskDeletedEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.WorkflowUserException;

import org.apache.commons.lang3.StringUtils;

public class TaskDeletionMapper extends GenericEventActivityMapper implements EventActivityMapper {

    public TaskDeletionMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    @Override
    public Activity map(ConfluenceEvent event) throws WorkflowUserException {
        if ( event instanceof PageTaskDeletedEvent ) {
            PageTaskDeletedEvent castEvent = (PageTaskDeletedEvent) event;
            // Only the task is passed on; the deletion details are read from it later rather than
            // from the event.
            return buildActivity(castEvent.getPage(), castEvent.getState(), castEvent.getTask());
        }

        if ( event instanceof BlogPostTaskDeletedEvent ) {
            BlogPostTaskDeletedEvent castEvent = (BlogPostTaskDeletedEvent) event;
            return buildActivity(castEvent.getBlogPost(), castEvent.getState(), castEvent.getTask());
        }

        // Other event types fall through to null.
        return null;
    }

    protected Activity buildActivity(AbstractPage content, PageState state, PageTask task) throws WorkflowUserException {
        // getDeletion() is called here and twice more below without a null check, so the task must
        // already carry a deletion record. Otherwise this line throws a NullPointerException.
        Actor actor = actorUtils.buildActor(task.getDeletion().getPerformer());
        ActionDetails actionDetails = new ActionDetails();

        actionDetails.addDetail(ActionDetailType.TASK_NAME, task.getName());

        String comment = task.getDeletion().getComment();
        // A null or "" comment on the deletion record adds no TASK_COMMENT detail.
        if(!StringUtils.isEmpty(comment)) {
            actionDetails.addDetail(ActionDetailType.TASK_COMMENT, comment);
        }

        actionDetails.addAll(buildStateActionDetails(state));

        Action action = new Action(new ActionType(ActionType.Type.TASK, ActionType.Subtype.TASK_DELETION), actor, actionDetails);
        // The timestamp is the deletion record's date, not the task's own date.
        return new Activity(buildTarget(content), task.getDeletion().getDate().getTime(), action);
    }
}
