package com.brineren.workflow.event;

import com.atlassian.confluence.spaces.Space;

/**
 * Workflow Space Based Events
 */
public interface WorkflowSpaceEvent {
    /**
     * Not a WorkflowEvent, so it carries a space, not content or state.
     */
    Space getSpace();
}
