/*
 * Turns read-ack events into notifications, record cleanup and activity statistics. Creation and
 * overdue events first check whether READ_CONFIRMATION notifications are enabled for the page's
 * space. If they are, the handler builds a notification carrying the page title, path and
 * description keys, publishes it with a comma-joined list of user keys, and emails the same users.
 * Page and blog post removal both route into one private method that deletes the page's user
 * records, and any error is logged rather than thrown. Completion events store an activity entry
 * with the ack timestamp and the content version.
 */
package com.brineren.confluence.readack.listener;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.brineren.confluence.adhoc.notification.AdhocNotificationService;
import com.brineren.confluence.adhoc.notification.WorkflowNotificationConfigManager;
import com.brineren.confluence.adhoc.notification.model.Notification;
import com.brineren.confluence.adhoc.notification.model.NotificationType;
import com.brineren.confluence.adhoc.notification.model.ReadAckCreatedNotification;
import com.brineren.confluence.adhoc.notification.model.ReadAckCreatedOverdueNotification;
import com.brineren.confluence.readack.activeObjects.accessor.ReadAckRecordAccessor;
import com.brineren.confluence.readack.activeObjects.entity.BaseReadAckRecord;
import com.brineren.confluence.readack.activity.ReadAckActivityManager;
import com.brineren.confluence.readack.activity.ReadAckCompletedActivityModel;
import com.brineren.confluence.readack.events.ReadAckOverdueNotificationEvent;
import com.brineren.confluence.readack.model.ReadAckSearchCriteria;
import com.brineren.confluence.readack.model.ReadAckStatusType;
import com.brineren.confluence.readack.service.ReadAckManager;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.WorkflowsNotificationPublisher;
import com.brineren.workflow.event.readack.ReadAckCompletedEvent;
import com.brineren.workflow.event.readack.ReadAckCreatedEvent;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ReadAckListener extends WorkflowsListener {
    private static final Logger log = LoggerFactory.getLogger(ReadAckListener.class);

    private final AdhocNotificationService adhocNotificationService;
    private final ReadAckActivityManager readAckActivityManager;
    private final ReadAckManager readAckManager;
    private final ReadAckRecordAccessor readAckRecordAccessor;
    private final UserAccessor userAccessor;
    private final WorkflowNotificationConfigManager workflowNotificationConfigManager;
    private final WorkflowsNotificationPublisher workflowsNotificationPublisher;

    public ReadAckListener(@ComponentImport EventPublisher eventPublisher,
                           AdhocNotificationService adhocNotificationService,
                           ReadAckManager readAckManager,
                           ReadAckActivityManager readAckActivityManager,
                           ReadAckRecordAccessor readAckRecordAccessor,
                           @ComponentImport UserAccessor userAccessor,
                           WorkflowNotificationConfigManager workflowNotificationConfigManager,
                           WorkflowsNotificationPublisher workflowsNotificationPublisher) {
        // The EventPublisher is handed only to the WorkflowsListener constructor; this class keeps
        // no reference to it.
        super(eventPublisher);
        this.adhocNotificationService = adhocNotificationService;
        this.readAckManager = readAckManager;
        this.readAckActivityManager = readAckActivityManager;
        this.readAckRecordAccessor = readAckRecordAccessor;
        this.userAccessor = userAccessor;
        this.workflowNotificationConfigManager = workflowNotificationConfigManager;
        this.workflowsNotificationPublisher = workflowsNotificationPublisher;
    }

    @EventListener
    public void notifyReadAckCreated(ReadAckCreatedEvent event) {
        // The event content is cast to AbstractPage, so content of any other type would throw
        // ClassCastException here.
        AbstractPage page = (AbstractPage) event.getContent();
        // When notifications are disabled for the space, nothing is published and no email is
        // sent.
        if (workflowNotificationConfigManager.isNotificationEnabled(NotificationType.READ_CONFIRMATION, page.getSpaceKey())) {
            ReadAckCreatedNotification notification = new ReadAckCreatedNotification();
            notification.setEntityId(page.getId());
            notification.addContextProperty("pageTitle", page.getTitle());
            notification.addContextProperty("pagePath", page.getUrlPath());
            notification.addContextProperty("activityDescription", "readack.notification.created.description");
            notification.addContextProperty("slackActivityDescription", "readack.notification.slack.created.description");
            // The creation event itself supplies the recipients; no records are looked up here.
            Set<ConfluenceUser> users = event.getUsers();

            // The publisher receives user keys as one comma-separated string. For example, users
            // with keys "k1" and "k2" give "k1,k2", in set iteration order. The email below goes
            // to the same set.
            workflowsNotificationPublisher.publish(notification.getSubject(),
                    notification.getBody(Notification.MessageSystem.SLACK),
                    users.stream().map(ConfluenceUser::getKey).map(UserKey::getStringValue).collect(Collectors.joining(",")),
                    page);

            adhocNotificationService.sendEmail(notification, users);
        }
    }

    @EventListener
    public void cleanReadAckInfo(final PageRemoveEvent event) {
        try {
            // The exception is logged together with the event, so a cleanup failure does not
            // escape this listener.
            cleanReadAckInfo(event.getPage());
        } catch (Exception e) {
            ReadAckListener.log.error("There was an error while processing event: " + event, e);
        }
    }

    @EventListener
    public void cleanReadAckInfo(final BlogPostRemoveEvent event) {
        try {
            // Blog posts are cleaned exactly like pages through the shared private method.
            cleanReadAckInfo(event.getBlogPost());
        } catch (Exception e) {
            ReadAckListener.log.error("There was an error while processing event: " + event, e);
        }
    }

    @EventListener
    public void notifyReadAckOverdue(ReadAckOverdueNotificationEvent event) {
        AbstractPage page = event.getPage();
        if (workflowNotificationConfigManager.isNotificationEnabled(NotificationType.READ_CONFIRMATION, page.getSpaceKey())) {
            // Recipients are only users whose record for this page is still in the user-level
            // PENDING status.
            ReadAckSearchCriteria criteria = new ReadAckSearchCriteria();
            criteria.setPageId(page.getId());
            criteria.setStatus(ReadAckStatusType.UserStatusType.PENDING);
            // If no records match, the key set is empty: the publisher still gets an empty string
            // and the email gets an empty set.
            List<BaseReadAckRecord> readAckRecords = readAckRecordAccessor.search(criteria);
            // Collecting into a Set drops duplicate keys, so a user with several pending records
            // is notified once.
            Set<String> userKeys = readAckRecords.stream()
                    .map(BaseReadAckRecord::getUserKey)
                    .collect(Collectors.toSet());

            // The publisher gets the raw key strings, while the email needs ConfluenceUser objects
            // resolved from those same keys.
            Set<ConfluenceUser> users = userKeys
                    .stream()
                    .map(UserKey::new)
                    .map(userAccessor::getUserByKey)
                    .collect(Collectors.toSet());

            ReadAckCreatedOverdueNotification notification = new ReadAckCreatedOverdueNotification();
            notification.setEntityId(page.getId());
            notification.addContextProperty("pageTitle", page.getTitle());
            notification.addContextProperty("pagePath", page.getUrlPath());
            notification.addContextProperty("activityDescription", "readack.notification.duedate.expired.description");
            notification.addContextProperty("slackActivityDescription", "readack.notification.slack.duedate.expired.description");

            workflowsNotificationPublisher.publish(notification.getSubject(),
                    notification.getBody(Notification.MessageSystem.SLACK),
                    String.join(",", userKeys),
                    page);

            adhocNotificationService.sendEmail(notification, users);
        }
    }

    /**
     * Both removal listeners share this single path into ReadAckManager.
     */
    private void cleanReadAckInfo(final AbstractPage abstractPage) {
        readAckManager.removeReadAckUserRecords(abstractPage);
    }

    @EventListener
    public void addReadAckCompletedStats(ReadAckCompletedEvent event)  {
        // The activity records the acknowledgement timestamp and the content version taken from
        // the event.
        readAckActivityManager.addReadAckActivity((AbstractPage) event.getContent(),
                new ReadAckCompletedActivityModel(event.getAckTimestamp(), event.getContent().getVersion()));
    }
}
