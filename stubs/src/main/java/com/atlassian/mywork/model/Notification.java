// Stand-in for the host type com.atlassian.mywork.model.Notification: one entry of a user's My Work inbox.
package com.atlassian.mywork.model;

public class Notification {

    private final String application;
    private final String title;
    private final String itemTitle;
    private final String itemUrl;
    private final String itemIconUrl;
    private final String description;
    private final String entity;
    private final String action;
    private final String globalId;
    private final String groupingId;
    private final Object metadata;
    private final String iconUrl;
    private final String applicationLinkId;

    Notification(NotificationBuilder b) {
        this.application = b.application;
        this.title = b.title;
        this.itemTitle = b.itemTitle;
        this.itemUrl = b.itemUrl;
        this.itemIconUrl = b.itemIconUrl;
        this.description = b.description;
        this.entity = b.entity;
        this.action = b.action;
        this.globalId = b.globalId;
        this.groupingId = b.groupingId;
        this.metadata = b.metadata;
        this.iconUrl = b.iconUrl;
        this.applicationLinkId = b.applicationLinkId;
    }

    public String getApplication() { return application; }
    public String getTitle() { return title; }
    public String getItemTitle() { return itemTitle; }
    public String getDescription() { return description; }
    public String getEntity() { return entity; }
    public String getAction() { return action; }
    public String getGlobalId() { return globalId; }
    public String getGroupingId() { return groupingId; }
    public Object getMetadata() { return metadata; }
}
