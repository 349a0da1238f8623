/*
 * Turns a task-creation event on a page or blog post into an Activity for the document activity
 * feed. Creation events carry no separate record, so buildActivity reads the performer, comment
 * and date straight from the PageTask. It records the task name, the workflow-state details and,
 * when present, the task's comment as a description. It then types the Action TASK/TASK_CREATION.
 * map returns null for any event other than the page and blog-post creation events.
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
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskCreateEvent;
import com.brineren.confluence.tasks.event.page.PageTaskCreateEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.WorkflowUserException;

public class TaskCreationMapper extends GenericEventActivityMapper implements EventActivityMapper {

    public TaskCreationMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    @Override
    public Activity map(ConfluenceEvent event) throws WorkflowUserException {
        if ( event instanceof PageTaskCreateEvent ) {
            PageTaskCreateEvent castEvent = (PageTaskCreateEvent) event;
            // The task itself supplies the creation data, so no extra record is pulled from the
            // event here.
            return buildActivity(castEvent.getPage(), castEvent.getState(), castEvent.getTask());
        }

        if ( event instanceof BlogPostTaskCreateEvent ) {
            BlogPostTaskCreateEvent castEvent = (BlogPostTaskCreateEvent) event;
            return buildActivity(castEvent.getBlogPost(), castEvent.getState(), castEvent.getTask());
        }

        // null tells the caller this mapper does not handle the event.
        return null;
    }

    protected Activity buildActivity(AbstractPage content, PageState state, PageTask task) throws WorkflowUserException {
        // The creator is read from the task, since there is no separate creation record.
        Actor actor = actorUtils.buildActor(task.getPerformer());

        ActionDetails actionDetails = new ActionDetails();
        actionDetails.addDetail(ActionDetailType.TASK_NAME, task.getName());
        // Unlike the other task mappers, the state details are added before the optional text
        // detail.
        actionDetails.addAll(buildStateActionDetails(state));

        // This null-or-empty check has the same effect as StringUtils.isEmpty. Note that the
        // task's comment is filed as TASK_DESCRIPTION, not TASK_COMMENT.
        if (task.getComment() != null && task.getComment().length() > 0) {
        	actionDetails.addDetail(ActionDetailType.TASK_DESCRIPTION, task.getComment());
        }

        Action action = new Action(new ActionType(ActionType.Type.TASK, ActionType.Subtype.TASK_CREATION), actor, actionDetails);
        // The Activity's time is the task's own date.
        return new Activity(buildTarget(content), task.getDate().getTime(), action);
    }
}
