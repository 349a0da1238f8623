/*
 * Base event type: extends Confluence's Contented and adds a State accessor.
 */
package com.brineren.workflow.event;

import com.atlassian.confluence.event.events.content.Contented;
import com.brineren.workflow.model.State;

/**
 * WorkflowEvent Base Interface
 */
public interface WorkflowEvent extends Contented {

    State getState (); 

}
