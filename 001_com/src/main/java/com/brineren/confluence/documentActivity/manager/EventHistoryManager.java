/*
 * Turns Confluence events into stored activity records. When a page or blog post is removed, every
 * stored activity for that content id is deleted. Any other event is offered to a fixed, ordered
 * list of mappers. The first mapper that returns a non-null Activity has it saved, and the
 * remaining mappers are not consulted. All mappers share one ActorUtils built from the two user
 * accessors given to the constructor. Exceptions are logged rather than rethrown, so a failing
 * event never reaches the caller.
 */
package com.brineren.confluence.documentActivity.manager;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.EventActivityMapper;
import com.brineren.confluence.documentActivity.mapper.approval.ApprovalApprovedMapper;
import com.brineren.confluence.documentActivity.mapper.approval.ApprovalAssignedMapper;
import com.brineren.confluence.documentActivity.mapper.approval.ApprovalRejectedMapper;
import com.brineren.confluence.documentActivity.mapper.approval.ApprovalUnassignedMapper;
import com.brineren.confluence.documentActivity.mapper.readack.ReadAckCompletedMapper;
import com.brineren.confluence.documentActivity.mapper.state.StateDueDateMapper;
import com.brineren.confluence.documentActivity.mapper.state.StateExpiredMapper;
import com.brineren.confluence.documentActivity.mapper.state.StateInitMapper;
import com.brineren.confluence.documentActivity.mapper.state.StateOverrideMapper;
import com.brineren.confluence.documentActivity.mapper.state.StateClosedMapper;
import com.brineren.confluence.documentActivity.mapper.state.StateTransitionMapper;
import com.brineren.confluence.documentActivity.mapper.task.TaskAssignmentMapper;
import com.brineren.confluence.documentActivity.mapper.task.TaskCompletionMapper;
import com.brineren.confluence.documentActivity.mapper.task.TaskCreationMapper;
import com.brineren.confluence.documentActivity.mapper.task.TaskDeletionMapper;
import com.brineren.confluence.documentActivity.mapper.task.TaskDueDateDeletionMapper;
import com.brineren.confluence.documentActivity.mapper.task.TaskDueDateExpiryMapper;
import com.brineren.confluence.documentActivity.mapper.task.TaskDueDateMapper;
import com.brineren.confluence.documentActivity.mapper.task.TaskUnassignmentMapper;
import com.brineren.confluence.documentActivity.mapper.task.TaskUpdateMapper;
import com.brineren.confluence.documentActivity.service.DocumentActivityService;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventHistoryManager {

    private static final Logger log = LoggerFactory.getLogger(EventHistoryManager.class);

    private final DocumentActivityService documentActivityService;
    private final List<EventActivityMapper> mappers;
    /**
     * Matching is on exact class names, so a subclass of either removal event is not treated as a
     * removal here and falls through to the mappers instead.
     */
    private static final List<String> REMOVAL_EVENTS = Arrays.asList(PageRemoveEvent.class.getName(), BlogPostRemoveEvent.class.getName());

    public EventHistoryManager(DocumentActivityService documentActivityService, UserAccessor userAccessor, WorkflowUserAccessor workflowUserAccessor) {
        this.documentActivityService = documentActivityService;

        // A single ActorUtils instance is shared by every mapper, so actor lookups go through the
        // same two accessors.
        ActorUtils actorUtils = new ActorUtils(userAccessor, workflowUserAccessor);
        // Order matters: if two mappers could both recognise an event, only the one added earlier
        // produces an activity.
        this.mappers = new ArrayList<>();
        this.mappers.add(new ApprovalApprovedMapper(actorUtils));
        this.mappers.add(new ApprovalAssignedMapper(actorUtils));
        this.mappers.add(new ApprovalRejectedMapper(actorUtils));
        this.mappers.add(new ApprovalUnassignedMapper(actorUtils));
        this.mappers.add(new ReadAckCompletedMapper(actorUtils));
        this.mappers.add(new StateDueDateMapper(actorUtils));
        this.mappers.add(new StateExpiredMapper(actorUtils));
        this.mappers.add(new StateInitMapper(actorUtils));
        this.mappers.add(new StateOverrideMapper(actorUtils));
        this.mappers.add(new StateTransitionMapper(actorUtils));
        this.mappers.add(new StateClosedMapper(actorUtils));
        this.mappers.add(new TaskAssignmentMapper(actorUtils));
        this.mappers.add(new TaskCompletionMapper(actorUtils));
        this.mappers.add(new TaskCreationMapper(actorUtils));
        this.mappers.add(new TaskDeletionMapper(actorUtils));
        this.mappers.add(new TaskUnassignmentMapper(actorUtils));
        this.mappers.add(new TaskUpdateMapper(actorUtils));
        this.mappers.add(new TaskDueDateMapper(actorUtils));
        this.mappers.add(new TaskDueDateDeletionMapper(actorUtils));
        this.mappers.add(new TaskDueDateExpiryMapper(actorUtils));
    }

    /**
     * Records at most one activity per event, or deletes a removed content's activities; a null
     * event fails at getClass and ends in the catch block.
     */
    public void processHistoryEvent(ConfluenceEvent event) {
        try {
            // Removal is checked before the mappers so a page or blog post removal deletes history
            // instead of being mapped into a new activity.
            if (REMOVAL_EVENTS.contains(event.getClass().getName())) {
                onContentRemove(event);
                return;
            }

            // An event that no mapper recognises (every map call returns null) is silently
            // ignored.
            for (EventActivityMapper mapper : mappers) {
                Activity doc = mapper.map(event);
                if (doc != null) {
                    documentActivityService.create(doc);
                    // Returning right after the first save keeps one event from creating duplicate
                    // activities through later mappers.
                    return;
                }
            }
        } catch (Exception e) {
            // The error is logged with the event's string form and swallowed, so one bad event
            // does not stop the caller from handling further events.
            log.error("There was an error while processing event: " + event, e);
        }
    }

    /**
     * Only the two removal types do anything; any other event passed here is a no-op. The id used
     * is the removed page's or blog post's content id.
     */
    protected void onContentRemove(ConfluenceEvent event) {
        if (event instanceof PageRemoveEvent) {
            documentActivityService.deleteByContentId(((PageRemoveEvent) event).getPage().getId());
        } else if (event instanceof BlogPostRemoveEvent) {
            documentActivityService.deleteByContentId(((BlogPostRemoveEvent) event).getBlogPost().getId());
        }
    }
}
