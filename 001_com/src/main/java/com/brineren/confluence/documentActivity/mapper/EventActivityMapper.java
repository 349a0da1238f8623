package com.brineren.confluence.documentActivity.mapper;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.workflow.WorkflowUserException;

/**
 * Turns one kind of event into an activity; returns null for events it does not handle.
 */
public interface EventActivityMapper {
    Activity map(ConfluenceEvent event) throws WorkflowUserException;
}
