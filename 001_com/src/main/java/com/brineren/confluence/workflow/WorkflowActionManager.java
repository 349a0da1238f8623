package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.RenderContext;
import com.brineren.confluence.workflow.model.Trigger;

/**
 * Runs the actions of triggers (wiki markup of action macros), now or through the persistent queue.
 */
public interface WorkflowActionManager {

    void executeAction(ValueStore valueStore, String action, String newEventName, RenderContext renderContext);

    void doAction(Workflow workflow, ValueStore valueStore, Trigger trigger) throws WorkflowException;

    void queueAction(Workflow workflow, ValueStore valueStore, Trigger trigger);

    void queueAction(AbstractPage page, String action);
}
