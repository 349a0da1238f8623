// Stand-in for the host type com.atlassian.mywork.model.Task: a task in a user's My Work list.
package com.atlassian.mywork.model;

public class Task {

    private final String application;
    private final String globalId;
    private final String title;
    private final Status status;

    public Task(String application, String globalId, String title, Status status) {
        this.application = application;
        this.globalId = globalId;
        this.title = title;
        this.status = status;
    }

    public String getApplication() { return application; }
    public String getGlobalId() { return globalId; }
    public String getTitle() { return title; }
    public Status getStatus() { return status; }
}
