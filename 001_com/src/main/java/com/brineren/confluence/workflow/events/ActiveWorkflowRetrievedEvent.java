/*
 * Event carrying a single Workflow, set in the constructor and read back through workflow().
 */
package com.brineren.confluence.workflow.events;

import com.brineren.confluence.workflow.Workflow;

public class ActiveWorkflowRetrievedEvent {

    private Workflow workflow;
    public ActiveWorkflowRetrievedEvent(Workflow workflow)
    {
        this.workflow=workflow;
    }

    public Workflow workflow(){
        return workflow;
    }
}
