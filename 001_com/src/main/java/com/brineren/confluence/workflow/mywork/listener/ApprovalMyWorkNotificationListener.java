/*
 * Turns approval assignment and unassignment events into in-app notifications for the one user
 * named on the event's assignment. Each handler builds its notification object with the plugin key
 * from the feature manager. It collects at most one recipient and passes both to the in-app
 * notification service.
 */
package com.brineren.confluence.workflow.mywork.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.mywork.AdhocInAppNotificationService;
import com.brineren.confluence.workflow.mywork.notification.AdhocNotification;
import com.brineren.confluence.workflow.mywork.notification.approval.ApprovalAssigneeNotification;
import com.brineren.confluence.workflow.mywork.notification.approval.ApprovalUnassignNotification;
import com.brineren.workflow.event.approval.ApprovalAssignedEvent;
import com.brineren.workflow.event.approval.ApprovalUnassignedEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class ApprovalMyWorkNotificationListener extends WorkflowsListener
{
    protected final AdhocInAppNotificationService adhocInAppNotificationService;
    private final WorkflowsFeatureManager workflowsFeatureManager;

    public ApprovalMyWorkNotificationListener(@ComponentImport EventPublisher eventPublisher,
                                              AdhocInAppNotificationService adhocInAppNotificationService,
                                              WorkflowsFeatureManager workflowsFeatureManager)
    {
        super(eventPublisher);
        this.adhocInAppNotificationService = adhocInAppNotificationService;
        this.workflowsFeatureManager = workflowsFeatureManager;
    }

    @EventListener
    public void assignmentEvent(ApprovalAssignedEvent event)
    {
        // The plugin key is read from the feature manager each time an event arrives and is handed
        // to the notification object along with the event.
        AdhocNotification notification = new ApprovalAssigneeNotification(event, workflowsFeatureManager.getPluginKey());
        List<String> assignees = new ArrayList<>();
        // A null or blank assignee leaves the list empty, yet the service is still called; for
        // example, an assignee of "  " produces a call with zero recipients.
        if (StringUtils.isNotBlank(event.getAssignment().getAssignee())) {
            assignees.add(event.getAssignment().getAssignee());
        }
        adhocInAppNotificationService.sendNotification(notification, assignees);
    }

    @EventListener
    public void approvalUnassigned(ApprovalUnassignedEvent event)
    {
        // Uses the same recipient rule as assignmentEvent: only the non-blank assignee on the
        // event's assignment. This handler does not null-check the assignment itself.
        AdhocNotification notification = new ApprovalUnassignNotification(event, workflowsFeatureManager.getPluginKey());
        List<String> assignees = new ArrayList<>();
        if (StringUtils.isNotBlank(event.getAssignment().getAssignee())) {
            assignees.add(event.getAssignment().getAssignee());
        }
        adhocInAppNotificationService.sendNotification(notification, assignees);
    }
}
