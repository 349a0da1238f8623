/*
 * Turns a task-assignment event on a page or blog post into an Activity for the document activity
 * feed. map checks the event's runtime type, pulls the content, workflow state, task and
 * Assignment out of it, and hands them to buildActivity. Any other event type yields null, so
 * callers must expect that. buildActivity gathers the task details, wraps them in an Action typed
 * TASK/TASK_ASSIGNMENT, and stamps the Activity with the assignment's date. The actorUtils field
 * and the buildTarget and buildStateActionDetails helpers come from GenericEventActivityMapper.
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
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskAssignEvent;
import com.brineren.confluence.tasks.event.page.PageTaskAssignEvent;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.WorkflowUserException;

import org.apache.commons.lang3.StringUtils;

public class TaskAssignmentMapper extends GenericEventActivityMapper implements EventActivityMapper {

    public TaskAssignmentMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    @Override
    public Activity map(ConfluenceEvent event) throws WorkflowUserException {
        // Page and blog-post events carry the same data under different getters (getPage versus
        // getBlogPost), so each type gets its own branch, and both branches feed the one builder.
        if ( event instanceof PageTaskAssignEvent ) {
            PageTaskAssignEvent castEvent = (PageTaskAssignEvent) event;
            return buildActivity(castEvent.getPage(), castEvent.getState(), castEvent.getTask(), castEvent.getAssignment());
        }

        if ( event instanceof BlogPostTaskAssignEvent ) {
            BlogPostTaskAssignEvent castEvent = (BlogPostTaskAssignEvent) event;
            return buildActivity(castEvent.getBlogPost(), castEvent.getState(), castEvent.getTask(), castEvent.getAssignment());
        }

        // Returning null means "not an event this mapper handles" rather than an error.
        return null;
    }

    protected Activity buildActivity(AbstractPage content, PageState state, PageTask task, Assignment assignment) throws WorkflowUserException {
        // The actor is the assignment's performer; the assignee is built separately below and is
        // filed as a detail, not as the actor.
        Actor actor = actorUtils.buildActor(assignment.getPerformer());

        ActionDetails actionDetails = new ActionDetails();
        actionDetails.addDetail(ActionDetailType.TASK_NAME, task.getName());

        String comment = assignment.getComment();
        // StringUtils.isEmpty is true for both null and "", so a missing or blank comment adds no
        // TASK_COMMENT detail.
        if(!StringUtils.isEmpty(comment)) {
            actionDetails.addDetail(ActionDetailType.TASK_COMMENT, comment);
        }

        Actor assignedUser = actorUtils.buildActor(assignment.getAssignee());

        // The assignee's id is the detail's value, and the full Actor built above is passed as the
        // last argument, with null in the third position.
        actionDetails.addDetail(ActionDetailType.TASK_USER_ASSIGNED, assignedUser.getId(), null, assignedUser);
        actionDetails.addAll(buildStateActionDetails(state));

        Action action = new Action(new ActionType(ActionType.Type.TASK, ActionType.Subtype.TASK_ASSIGNMENT), actor, actionDetails);
        // The Activity's time comes from the assignment record's date, not from when the event is
        // mapped.
        return new Activity(buildTarget(content), assignment.getDate().getTime(), action);
    }
}
