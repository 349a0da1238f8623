/*
 * Holds the data for a workflow action job: the target content id, the action name, the new event
 * name and two property maps. Jackson rebuilds it from the stored JSON through the no-argument
 * constructor and the setters. The full constructor fills the same fields and also sets userName
 * and inExpiryJob, which come from AbstractQueuedJobModel.
 */
package com.brineren.confluence.workflow.tasks.model;

import java.util.Map;

public class WorkflowActionModel extends AbstractQueuedJobModel {

    private Long pageId;

    private String action;

    private String newEventName;

    /**
     * Raw map that WorkflowActionHandlerImpl merges into the page's render context params.
     */
    private Map workflowProperties;

    /**
     * Raw map that WorkflowActionHandlerImpl passes to createValueStore when it builds the value
     * store.
     */
    private Map valueStoreProperties;

    /**
     * Jackson needs this constructor when jsonToModel turns the stored job data back into a model.
     */
    public WorkflowActionModel() {}

    public WorkflowActionModel(Long pageId, String action, String userName, String newEventName,
                               Map workflowProperties, Map valueStoreProperties, Boolean inExpiryJob) {
        this.pageId = pageId;
        this.action = action;
        this.userName = userName;
        this.newEventName = newEventName;
        this.workflowProperties = workflowProperties;
        this.valueStoreProperties = valueStoreProperties;
        this.inExpiryJob = inExpiryJob;
    }

    public Long getPageId() {
        return pageId;
    }

    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getNewEventName() {
        return newEventName;
    }

    public void setNewEventName(String newEventName) {
        this.newEventName = newEventName;
    }

    public Map getWorkflowProperties() {
        return workflowProperties;
    }

    public void setWorkflowProperties(Map workflowProperties) {
        this.workflowProperties = workflowProperties;
    }

    public Map getValueStoreProperties() {
        return valueStoreProperties;
    }

    public void setValueStoreProperties(Map valueStoreProperties) {
        this.valueStoreProperties = valueStoreProperties;
    }
}
