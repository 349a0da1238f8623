// Stand-in for the host type com.atlassian.mywork.model.NotificationBuilder: builds a My Work notification.
package com.atlassian.mywork.model;

public class NotificationBuilder {

    String application;
    String title;
    String itemTitle;
    String itemUrl;
    String itemIconUrl;
    String description;
    String entity;
    String action;
    String globalId;
    String groupingId;
    Object metadata;
    String iconUrl;
    String applicationLinkId;

    public NotificationBuilder application(String application) { this.application = application; return this; }
    public NotificationBuilder title(String title) { this.title = title; return this; }
    public NotificationBuilder itemTitle(String itemTitle) { this.itemTitle = itemTitle; return this; }
    public NotificationBuilder itemUrl(String itemUrl) { this.itemUrl = itemUrl; return this; }
    public NotificationBuilder itemIconUrl(String itemIconUrl) { this.itemIconUrl = itemIconUrl; return this; }
    public NotificationBuilder description(String description) { this.description = description; return this; }
    public NotificationBuilder entity(String entity) { this.entity = entity; return this; }
    public NotificationBuilder action(String action) { this.action = action; return this; }
    public NotificationBuilder globalId(String globalId) { this.globalId = globalId; return this; }
    public NotificationBuilder groupingId(String groupingId) { this.groupingId = groupingId; return this; }
    public NotificationBuilder metadata(Object metadata) { this.metadata = metadata; return this; }
    public NotificationBuilder iconUrl(String iconUrl) { this.iconUrl = iconUrl; return this; }
    public NotificationBuilder applicationLinkId(String applicationLinkId) { this.applicationLinkId = applicationLinkId; return this; }

    public Notification createNotification() {
        return new Notification(this);
    }
}
