/*
 * Sends in-app notifications for workflow state events on content. Assign and unassign events
 * notify only the assignee named on the event. A state change notifies the page's watchers, but
 * only when the new state or the previous event is published. Each watcher is kept only if they
 * can view drafts, have enabled in-app notifications for watched pages, and pass
 * sendSelfNotification. That last check compares the watcher with the user authenticated on the
 * current thread.
 */
package com.brineren.confluence.workflow.mywork.listener;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.notification.AdhocNotificationService;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.WorkflowUserSettingsManager;
import com.brineren.confluence.workflow.mywork.AdhocInAppNotificationService;
import com.brineren.confluence.workflow.mywork.notification.AdhocNotification;
import com.brineren.confluence.workflow.mywork.notification.state.StateAssigneeNotification;
import com.brineren.confluence.workflow.mywork.notification.state.StateChangeNotification;
import com.brineren.confluence.workflow.mywork.notification.state.StateUnassignNotification;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.workflow.event.ContentAssignEvent;
import com.brineren.workflow.event.ContentUnassignEvent;
import com.brineren.workflow.event.StateChangeEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StateMyWorkNotificationListener extends WorkflowsListener {
    private static final Logger log = LoggerFactory.getLogger(com.brineren.confluence.workflow.mywork.listener.StateMyWorkNotificationListener.class);
    protected final AdhocInAppNotificationService adhocInAppNotificationService;
    protected final AdhocNotificationService adhocNotificationService;
    protected final WorkflowUserSettingsManager workflowUserSettingsManager;
    protected final WorkflowPermissionManager workflowPermissionManager;
    protected final UserAccessor userAccessor;

    public StateMyWorkNotificationListener(@ComponentImport EventPublisher eventPublisher,
                                           AdhocInAppNotificationService adhocInAppNotificationService,
                                           AdhocNotificationService adhocNotificationService,
                                           WorkflowUserSettingsManager workflowUserSettingsManager,
                                           WorkflowPermissionManager workflowPermissionManager,
                                           @ComponentImport UserAccessor userAccessor) {
        super(eventPublisher);
        this.adhocInAppNotificationService = adhocInAppNotificationService;
        this.adhocNotificationService = adhocNotificationService;
        this.workflowUserSettingsManager = workflowUserSettingsManager;
        this.workflowPermissionManager = workflowPermissionManager;
        this.userAccessor = userAccessor;
    }

    @EventListener
    public void pageStateAssigned(ContentAssignEvent event)
    {
        AdhocNotification notification = new StateAssigneeNotification(event);
        List<String> assignees = new ArrayList<>();
        // A blank assignee produces an empty list, and the service is still called with it.
        if (StringUtils.isNotBlank(event.getAssignment().getAssignee())) {
            assignees.add(event.getAssignment().getAssignee());
        }
        adhocInAppNotificationService.sendNotification(notification, assignees);
    }

    @EventListener
    public void pageStateUnassigned(ContentUnassignEvent event)
    {
        AdhocNotification notification = new StateUnassignNotification(event);
        List<String> unassignees = new ArrayList<>();
        // This handler also allows a null assignment, which leaves the recipient list empty.
        if (event.getAssignment() != null && StringUtils.isNotBlank(event.getAssignment().getAssignee())) {
            unassignees.add(event.getAssignment().getAssignee());
        }
        adhocInAppNotificationService.sendNotification(notification, unassignees);
    }

    @EventListener
    public void pageStateChanged(StateChangeEvent event)
    {
        AdhocNotification notification = new StateChangeNotification(event);

        // Notify content watchers when the new or the previous state is published
        if (event.getState().isPublished() || ((event.getPreviousEvent() != null) && event.getPreviousEvent().isPublished()))
        {

            // The cast requires the event's content to be an AbstractPage. Watchers are looked up
            // with only the content set, and every other argument is null or false.
            Set<ConfluenceUser> users = this.adhocNotificationService.getContentWatchers((AbstractPage) event.getContent(), null, false, null, null);

            // Keep watchers who can view drafts, want in-app notifications for watched pages and accept this notification
            List<String> notifyUsers = new ArrayList<String>();
            for (ConfluenceUser user : users)
            {
                // The checks short-circuit from left to right, so user settings and the
                // self-notification rule are consulted only for watchers who can view drafts. For
                // example, the acting user who watches the page but has turned off own-action
                // notifications fails the last check and is left out.
                if (workflowPermissionManager.canViewDrafts((AbstractPage) event.getContent(), user) && workflowUserSettingsManager.isInAppNotifyWatchedPages(user) && sendSelfNotification(user))
                {
                    log.debug("pageStateChanged: Adding user: " + user.getName() + " to the notifications list for the event: " + event);
                    notifyUsers.add(user.getName());
                }
            }
            // This is called even when no watcher passed the filter and the list is empty.
            adhocInAppNotificationService.sendNotification(notification, notifyUsers);
        }
    }

    /**
     * Returns false for null. Returns true for anyone other than the thread's authenticated user,
     * and for that user it defers to their own-actions preference. When no user is authenticated,
     * every non-null user passes.
     */
    protected boolean sendSelfNotification(ConfluenceUser user)
    {
        if (user == null) {return false;}

        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        // Users are matched by name, not by object identity.
        if (currentUser != null && currentUser.getName().equals(user.getName())) {
            return adhocNotificationService.getUserNotifyOwnActions(user);
        }
        return true;
    }
}
