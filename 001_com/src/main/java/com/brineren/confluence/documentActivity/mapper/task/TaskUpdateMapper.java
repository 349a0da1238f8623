/*
 * Converts task-update events on pages or blog posts into an Activity typed TASK / TASK_UPDATE.
 * map picks the content, state, updated task and performer name out of the event and passes them
 * to buildActivity together with the event's own timestamp. buildActivity builds the actor,
 * collects the task name, an optional description and the state details, and wraps them with the
 * content target.
 */
package com.brineren.confluence.documentActivity.mapper.task;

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
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskUpdatedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskUpdatedEvent;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.WorkflowUserException;

public class TaskUpdateMapper extends GenericEventActivityMapper implements EventActivityMapper {

    public TaskUpdateMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    public Activity map(ConfluenceEvent event) throws WorkflowUserException {
        if(event instanceof PageTaskUpdatedEvent) {
            PageTaskUpdatedEvent pageTaskUpdatedEvent = (PageTaskUpdatedEvent) event;
            // Unlike the unassignment mapper, the time here is the event's timestamp, because the
            // update carries no dated record of its own.
            return buildActivity(pageTaskUpdatedEvent.getPage(), pageTaskUpdatedEvent.getState(), pageTaskUpdatedEvent.getTask(), pageTaskUpdatedEvent.getPerformer(), event.getTimestamp());
        } else if(event instanceof BlogPostTaskUpdatedEvent) {
            BlogPostTaskUpdatedEvent blogPostTaskUpdatedEvent = (BlogPostTaskUpdatedEvent) event;
            return buildActivity(blogPostTaskUpdatedEvent.getBlogPost(), blogPostTaskUpdatedEvent.getState(), blogPostTaskUpdatedEvent.getTask(), blogPostTaskUpdatedEvent.getPerformer(), event.getTimestamp());
        }
        // Event types other than the two task-update events give null.
        return null;
    }

    protected Activity buildActivity(AbstractPage abstractPage, PageState state, PageTask newTask, String performer, long timestamp) throws WorkflowUserException {
        Actor actor = actorUtils.buildActor(performer);

        ActionDetails actionDetails = new ActionDetails();

        actionDetails.addDetail(ActionDetailType.TASK_NAME, newTask.getName());
        // The task's comment is stored under the TASK_DESCRIPTION key. A null or zero-length
        // comment, for example "", adds no entry.
        if(newTask.getComment() != null && newTask.getComment().length() > 0) {
            actionDetails.addDetail(ActionDetailType.TASK_DESCRIPTION, newTask.getComment());
        }

        actionDetails.addAll(buildStateActionDetails(state));

        Action action = new Action(new ActionType(ActionType.Type.TASK, ActionType.Subtype.TASK_UPDATE), actor, actionDetails);
        return new Activity(buildTarget(abstractPage), timestamp, action);
    }

}
