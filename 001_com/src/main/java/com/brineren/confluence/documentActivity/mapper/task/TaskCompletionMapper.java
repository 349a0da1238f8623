/*
 * Turns a task-completion event on a page or blog post into an Activity for the document activity
 * feed. map dispatches on the event's runtime type, extracts the content, workflow state, task and
 * TaskCompletion record, and returns null for any other event. buildActivity takes its actor from
 * the completion's performer and collects the task name, an optional comment and the state
 * details. It wraps these in an Action typed TASK/TASK_COMPLETION and stamps the Activity with the
 * completion record's date.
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
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskCompleteEvent;
import com.brineren.confluence.tasks.event.page.PageTaskCompleteEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.WorkflowUserException;

import org.apache.commons.lang3.StringUtils;

public class TaskCompletionMapper extends GenericEventActivityMapper implements EventActivityMapper {

    public TaskCompletionMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    @Override
    public Activity map(ConfluenceEvent event) throws WorkflowUserException {
        // Only these two event types are handled; each branch differs only in how the content is
        // fetched.
        if ( event instanceof PageTaskCompleteEvent ) {
            PageTaskCompleteEvent castEvent = (PageTaskCompleteEvent) event;
            return buildActivity(castEvent.getPage(), castEvent.getState(), castEvent.getTask(), castEvent.getCompletion());
        }

        if ( event instanceof BlogPostTaskCompleteEvent ) {
            BlogPostTaskCompleteEvent castEvent = (BlogPostTaskCompleteEvent) event;
            return buildActivity(castEvent.getBlogPost(), castEvent.getState(), castEvent.getTask(), castEvent.getCompletion());
        }

        // Unrecognised events give null instead of an exception.
        return null;
    }

    protected Activity buildActivity(AbstractPage content, PageState state, PageTask task, TaskCompletion completion) throws WorkflowUserException {
        // The person recorded on the completion is the actor, not the task's creator.
        Actor actor = actorUtils.buildActor(completion.getPerformer());
        ActionDetails actionDetails = new ActionDetails();

        actionDetails.addDetail(ActionDetailType.TASK_NAME, task.getName());

        String comment = completion.getComment();
        // isEmpty treats null and "" alike, so a completion without a comment adds no TASK_COMMENT
        // detail.
        if(!StringUtils.isEmpty(comment)) {
            actionDetails.addDetail(ActionDetailType.TASK_COMMENT, comment);
        }

        // The workflow-state details are appended after the task-specific ones.
        actionDetails.addAll(buildStateActionDetails(state));

        Action action = new Action(new ActionType(ActionType.Type.TASK, ActionType.Subtype.TASK_COMPLETION), actor, actionDetails);
        // The timestamp is the completion record's date, so replaying an old event keeps its
        // original time.
        return new Activity(buildTarget(content), completion.getDate().getTime(), action);
    }
}
