/*
 * Job payload naming the page id and version to snapshot, plus the inherited user. The no-argument
 * constructor and the setters let Jackson rebuild it from stored JSON.
 */
package com.brineren.confluence.workflow.tasks.model;

/**
 * A queued snapshot (PDF) of one page version.
 */
public class SnapshotModel extends AbstractQueuedJobModel {

    private Long pageId;

    private Integer version;

    public SnapshotModel() {}

    /**
     * inExpiryJob keeps its inherited FALSE default.
     */
    public SnapshotModel(Long pageId, Integer version, String userName) {
        this.pageId = pageId;
        this.version = version;
        this.userName = userName;
    }

    public Long getPageId() {
        return pageId;
    }

    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }
}
