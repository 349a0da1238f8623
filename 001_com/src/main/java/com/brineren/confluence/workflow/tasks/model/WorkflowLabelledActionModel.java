/*
 * Job payload for one label change on one page. It holds the page id, the label name and addLabel,
 * which tells adding from removing, along with the inherited user and expiry flag. The empty
 * constructor and the setters allow rebuilding from stored JSON.
 */
package com.brineren.confluence.workflow.tasks.model;

/**
 * A queued label change (add or remove) on one page.
 */
public class WorkflowLabelledActionModel extends AbstractQueuedJobModel {

    private Long pageId;

    private String labelName;

    private Boolean addLabel;

    public WorkflowLabelledActionModel() {}

    public WorkflowLabelledActionModel(Long pageId, String userName, String labelName, Boolean addLabel, Boolean inExpiryJob) {
        this.pageId = pageId;
        this.userName = userName;
        this.labelName = labelName;
        this.addLabel = addLabel;
        // Overwrites the inherited FALSE default; passing null stores null.
        this.inExpiryJob = inExpiryJob;
    }

    public Long getPageId() {
        return pageId;
    }

    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    public String getLabelName() {
        return labelName;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public Boolean getAddLabel() {
        return addLabel;
    }

    public void setAddLabel(Boolean addLabel) {
        this.addLabel = addLabel;
    }
}
