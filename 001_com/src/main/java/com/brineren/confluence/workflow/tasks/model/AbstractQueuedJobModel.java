package com.brineren.confluence.workflow.tasks.model;

/**
 * Common data of a queued job: the user it runs as and whether it was queued by the expiry job.
 * Stored as JSON of its bean properties and read back with Jackson, so every property has a setter.
 */
public abstract class AbstractQueuedJobModel implements QueuedJobModel {

    protected String userName;

    protected Boolean inExpiryJob = Boolean.FALSE;

    @Override
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public Boolean isInExpiryJob() {
        return inExpiryJob;
    }

    public void setInExpiryJob(Boolean inExpiryJob) {
        this.inExpiryJob = inExpiryJob;
    }
}
