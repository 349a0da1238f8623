/*
 * Turns task-unassignment events on pages or blog posts into an Activity typed TASK /
 * TASK_UNASSIGNMENT. map recognises the two event kinds, pulls the content, state, task and
 * assignment out of each and hands them to buildActivity. TasksMapper also calls buildActivity
 * directly when it replays a task's stored assignments. The assignment's performer becomes the
 * actor and its date becomes the activity time.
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
import com.brineren.confluence.documentActivity.domain.entities.Target;
import com.brineren.confluence.documentActivity.mapper.EventActivityMapper;
import com.brineren.confluence.documentActivity.mapper.GenericEventActivityMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskUnassignEvent;
import com.brineren.confluence.tasks.event.page.PageTaskUnassignEvent;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.WorkflowUserException;

import org.apache.commons.lang3.StringUtils;

public class TaskUnassignmentMapper extends GenericEventActivityMapper implements EventActivityMapper {

    public TaskUnassignmentMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    public Activity map(ConfluenceEvent event) throws WorkflowUserException {
        if(event instanceof PageTaskUnassignEvent) {
            PageTaskUnassignEvent pageTaskUnassignEvent = (PageTaskUnassignEvent) event;
            return buildActivity(pageTaskUnassignEvent.getPage(), pageTaskUnassignEvent.getState(), pageTaskUnassignEvent.getTask(), pageTaskUnassignEvent.getAssignment());
        } else if(event instanceof BlogPostTaskUnassignEvent) {
            BlogPostTaskUnassignEvent blogPostTaskUnassignEvent = (BlogPostTaskUnassignEvent) event;
            return buildActivity(blogPostTaskUnassignEvent.getBlogPost(), blogPostTaskUnassignEvent.getState(), blogPostTaskUnassignEvent.getTask(), blogPostTaskUnassignEvent.getAssignment());
        }
        // Any other event type yields null, so a caller must check the result before using it.
        return null;
    }

    protected Activity buildActivity(AbstractPage abstractPage, PageState state, PageTask task, Assignment assignment) throws WorkflowUserException {
        Target target = buildTarget(abstractPage);

        ActionType type = new ActionType(ActionType.Type.TASK, ActionType.Subtype.TASK_UNASSIGNMENT);

        // The actor is whoever performed the unassignment, not the user who was removed; the
        // removed user is taken from the task a few lines below.
        Actor actor = actorUtils.buildActor(assignment.getPerformer());

        ActionDetails actionDetails = new ActionDetails();

        actionDetails.addDetail(ActionDetailType.TASK_NAME, task.getName());

        // StringUtils.isEmpty treats null and "" alike, so either value adds no TASK_COMMENT
        // detail.
        String comment = assignment.getComment();
        if(!StringUtils.isEmpty(comment)) {
            actionDetails.addDetail(ActionDetailType.TASK_COMMENT, comment);
        }
        // Stores the id of the Actor built from the task's unassigned user, so the value is
        // whatever ActorUtils produces for that user rather than the raw value from the task.
        Actor unassignedUser = actorUtils.buildActor(task.getUnassignedUser());
        actionDetails.addDetail(ActionDetailType.TASK_USER_UNASSIGNED, unassignedUser.getId());

        actionDetails.addAll(buildStateActionDetails(state));

        Action action = new Action(type, actor, actionDetails);

        // The time comes from the assignment's own date, not from when an event fired, so replayed
        // history keeps its recorded time; assignment.getDate() must not be null.
        return new Activity(target, assignment.getDate().getTime(), action);
    }


}
