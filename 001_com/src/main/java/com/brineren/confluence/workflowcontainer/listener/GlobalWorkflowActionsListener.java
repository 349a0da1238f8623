/*
 * Keeps the sample-workflow status held by WorkflowContainerManager in step with global workflow
 * template events. The listener subscribes itself to the EventPublisher when built and
 * unsubscribes in destroy, so it receives events only between those two calls. Each handler casts
 * the event's workflow to Workflow and ignores it unless its name is one of the manager's sample
 * workflow names. It then records the workflow as disabled, enabled or removed; an edit marks it
 * enabled unless it is already disabled.
 */
package com.brineren.confluence.workflowcontainer.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflowcontainer.SampleWorkflowStatusEnum;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.event.admin.WorkflowTemplateDeletedEvent;
import com.brineren.workflow.event.admin.WorkflowTemplateDisabledEvent;
import com.brineren.workflow.event.admin.WorkflowTemplateEditedEvent;
import com.brineren.workflow.event.admin.WorkflowTemplateEnabledEvent;

import org.springframework.beans.factory.DisposableBean;

/**
 * This listener listens to global added, removed, enabled and disabled approvals workflow events
 * Its main purpose is to keep track of enabled and disabled states of sample workflows
 */
public class GlobalWorkflowActionsListener implements DisposableBean {

    private final EventPublisher eventPublisher;

    private WorkflowContainerManager workflowContainerManager;

    public GlobalWorkflowActionsListener(EventPublisher eventPublisher,
            WorkflowContainerManager workflowContainerManager) {
        this.eventPublisher = eventPublisher;
        this.workflowContainerManager = workflowContainerManager;
        // Registration happens in the constructor, so events can arrive as soon as the bean
        // exists; both fields are set first because the handlers read workflowContainerManager.
        eventPublisher.register(this);
    }

    // tracking workflow deactivations
    @EventListener
    public void globalWorkflowDisabledEvent(WorkflowTemplateDisabledEvent disabledEvent) {
        Workflow workflow = (Workflow) disabledEvent.getWorkflow();
        if (isSampleWorkflow(workflow)) {
            workflowContainerManager.setSampleWorkflowDisabled(workflow);
        }
    }

    // tracking workflow activations
    @EventListener
    public void globalWorkflowEnabledEvent(WorkflowTemplateEnabledEvent enabledEvent) {
        Workflow workflow = (Workflow) enabledEvent.getWorkflow();
        if (isSampleWorkflow(workflow)) {
            workflowContainerManager.setSampleWorkflowEnabled(workflow);
        }
    }

    // handling workflow removal
    @EventListener
    public void globalWorkflowRemovedEvent(WorkflowTemplateDeletedEvent deletedEvent) {
        Workflow workflow = (Workflow) deletedEvent.getWorkflow();
        if (isSampleWorkflow(workflow)) {
            workflowContainerManager.setSampleWorkflowRemoved(workflow);
        }
    }

    // handling workflow edits to set them enabled unless they were disabled
    @EventListener
    public void globalWorkflowAddedEvent(WorkflowTemplateEditedEvent createEvent) {
        Workflow workflow = (Workflow) createEvent.getWorkflow();
        if (isSampleWorkflow(workflow)) {
            SampleWorkflowStatusEnum status = workflowContainerManager.getSampleWorkflowStatus(workflow);
            // A sample workflow that was disabled before the edit stays disabled, so editing never
            // re-enables it.
            if (status != SampleWorkflowStatusEnum.DISABLED) {
                workflowContainerManager.setSampleWorkflowEnabled(workflow);
            }
        }
    }

    private boolean isSampleWorkflow(Workflow workflow) {
        // Matches by name only, so any workflow whose name equals a sample name is treated as a
        // sample.
        return workflowContainerManager.getSampleWorkflowNames().contains(workflow.getName());
    }

    @Override
    public void destroy() throws Exception {
        // Pairs with the registration in the constructor, so a destroyed bean stops receiving
        // events.
        eventPublisher.unregister(this);
    }
}
