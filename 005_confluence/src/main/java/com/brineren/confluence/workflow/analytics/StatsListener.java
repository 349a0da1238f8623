/*
 * Listens for workflow, approval, task, state, read-acknowledgement and migration events, and
 * records for each kind the moment it last occurred. Read-ack handlers go through
 * ReadAckInformationGatherer, which stores the system clock millis under its LATEST_ keys. The
 * other handlers call DispatcherAnalyticsManager with a key from BandanaKeysCatalog. The handlers
 * keep no state of their own, and each key holds only the most recent entry, which later reporting
 * reads. Some handlers filter their events first, so only meaningful occurrences move the
 * timestamp.
 */
package com.brineren.confluence.workflow.analytics;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.cloud.migration.events.MigrationAssessmentScreenEvent;
import com.brineren.confluence.readack.events.ReadAckDueDateChangeEventImpl;
import com.brineren.confluence.readack.events.stats.ReadAckNewRequest;
import com.brineren.confluence.readack.events.stats.ReadAckSupressReadConfirmation;
import com.brineren.confluence.states.event.UserSelectedStateEvent;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.analytics.catalog.BandanaKeysCatalog;
import com.brineren.confluence.workflow.events.ApprovalRoleAssignmentEvent;
import com.brineren.confluence.workflow.events.BlogPostApprovalApproveEvent;
import com.brineren.confluence.workflow.events.GlobalWorkflowLinkedToCategoryEvent;
import com.brineren.confluence.workflow.events.PageApprovalApproveEvent;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowEditedEventImpl;
import com.brineren.confluence.workflow.events.blogpost.BlogPostWorkflowAddedEventImpl;
import com.brineren.confluence.workflow.events.page.PageWorkflowAddedEventImpl;
import com.brineren.workflow.event.TaskAssignEvent;
import com.brineren.workflow.event.TaskCompleteEvent;
import com.brineren.workflow.event.approval.ApprovalApprovedEvent;
import com.brineren.workflow.event.approval.ApprovalAssignedEvent;
import com.brineren.workflow.event.approval.ApprovalRejectedEvent;
import com.brineren.workflow.event.readack.ReadAcknowledgedEvent;
import com.brineren.workflow.model.SignatureType;

import java.time.Clock;

import org.apache.commons.lang3.StringUtils;

public class StatsListener extends WorkflowsListener {

    private DispatcherAnalyticsManager dispatcherAnalyticsManager;

    private ReadAckInformationGatherer readAckInformationGatherer;

    public StatsListener(EventPublisher eventPublisher, DispatcherAnalyticsManager dispatcherAnalyticsManager, ReadAckInformationGatherer readAckInformationGatherer) {
        super(eventPublisher);
        this.dispatcherAnalyticsManager = dispatcherAnalyticsManager;
        this.readAckInformationGatherer = readAckInformationGatherer;
    }

    @EventListener
    public void onTaskAssigned(TaskAssignEvent event) {
        // Counts only an assignment that names someone. A task with no last assignment, or whose
        // assignee is null, empty or whitespace, leaves the timestamp unchanged. The checks run
        // left to right, so each getter is called only on a non-null result.
        if (event.getTask() != null && event.getTask().getLastAssignment() != null && StringUtils.isNotBlank(event.getTask().getLastAssignment().getAssignee())) {
            dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_TASK_ASSIGNED_KEY);
        }
    }

    @EventListener
    public void onTaskCompleted(TaskCompleteEvent event) {
        // Events for tasks not marked completed are ignored, so the key reflects the last actual
        // completion.
        if (event.getTask() != null && event.getTask().isCompleted()) {
            dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_TASK_COMPLETED_KEY);
        }
    }

    @EventListener
    public void onReadAcknowledged(ReadAcknowledgedEvent event) {
        // Clock.systemDefaultZone().millis() is epoch time, independent of the zone, so the
        // default zone does not change the stored number.
        readAckInformationGatherer.setReadAckTimeStampStat(Clock.systemDefaultZone(), ReadAckInformationGatherer.LATEST_READ_CONFIRMATION);
    }

    @EventListener
    public void onApprovalRoleAssigned(ApprovalRoleAssignmentEvent event) {
        dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_APPROVAL_ROLE_ASSIGNED_KEY);
    }

    @EventListener
    public void onBlogPostApprovalWithCredentials(BlogPostApprovalApproveEvent event) {
        // Counts only a full approval signed with credentials; partial approvals, a missing
        // approval and a null or NONE signature type are all skipped. The page handler below uses
        // the same rule and the same key, so the stat shows whichever kind came last.
        if (!event.isPartial() && event.getApproval() != null && event.getApproval().getSignatureType() != null && !SignatureType.NONE.equals(event.getApproval().getSignatureType())) {
            dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_APPROVAL_WITH_CREDENTIALS_KEY);
        }
    }

    @EventListener
    public void onPageApprovalWithCredentials(PageApprovalApproveEvent event) {
        if (!event.isPartial() && event.getApproval() != null && event.getApproval().getSignatureType() != null && !SignatureType.NONE.equals(event.getApproval().getSignatureType())) {
            dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_APPROVAL_WITH_CREDENTIALS_KEY);
        }
    }

    @EventListener
    public void onReadAckDueDateChange(ReadAckDueDateChangeEventImpl event) {
        readAckInformationGatherer.setReadAckTimeStampStat(Clock.systemDefaultZone(), ReadAckInformationGatherer.LATEST_DUE_DATE_MODIFIED);
    }

    @EventListener
    public void onNewReadAckRequest(ReadAckNewRequest event) {
        readAckInformationGatherer.setReadAckTimeStampStat(Clock.systemDefaultZone(), ReadAckInformationGatherer.LATEST_NEW_REQUEST_SEND);
    }

    @EventListener
    public void onReadAckSuppressReadAck(ReadAckSupressReadConfirmation event) {
        readAckInformationGatherer.setReadAckTimeStampStat(Clock.systemDefaultZone(), ReadAckInformationGatherer.LATEST_SUPPRESS_READ_ACK_UNTICKED);
    }

    @EventListener
    public void onGlobalWorkflowLinkedToCategory(GlobalWorkflowLinkedToCategoryEvent event) {
        dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_WORKFLOW_LINKED_TO_SPACE_CATEGORY_KEY);
    }

    @EventListener
    public void onApprovalAssignedEvent(ApprovalAssignedEvent event) {
        dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_APPROVAL_ASSIGNED_KEY);
    }

    @EventListener
    public void onApprovalOrRejectApproveEvent(ApprovalApprovedEvent event) {
        // Approved and rejected events share these keys through two overloads, and each also
        // stores the affected page id as a string. When the event carries no page, the previous id
        // stays in place, so the id can belong to an earlier decision than the timestamp.
        dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_APPROVED_OR_REJECTED_KEY);
        if (event.getAbstractPage() != null) {
            dispatcherAnalyticsManager.setAnalyticsEntry(BandanaKeysCatalog.LATEST_CONTENT_APPROVED_OR_REJECTED_KEY, event.getAbstractPage().getIdAsString());
        }
    }

    @EventListener
    public void onApprovalOrRejectApproveEvent(ApprovalRejectedEvent event) {
        dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_APPROVED_OR_REJECTED_KEY);
        if (event.getAbstractPage() != null) {
            dispatcherAnalyticsManager.setAnalyticsEntry(BandanaKeysCatalog.LATEST_CONTENT_APPROVED_OR_REJECTED_KEY, event.getAbstractPage().getIdAsString());
        }
    }

    @EventListener
    public void onStateSelectEvent(UserSelectedStateEvent event) {
        // Every state selection updates the key; the event's contents are not inspected.
        dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_STATE_SELECTED_KEY);
    }

    @EventListener
    public void onSpaceWorkflowSaved(SpaceWorkflowEditedEventImpl event) {
        dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_SPACE_WORKFLOW_SAVED_KEY);
    }

    @EventListener
    public void onPageWorkflowSaved(PageWorkflowAddedEventImpl event) {
        dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_PAGE_WORKFLOW_SAVED_KEY);
    }

    @EventListener
    public void onBlogPostWorkflowSaved(BlogPostWorkflowAddedEventImpl event) {
        // Blog post workflows write the page workflow key, so the saved-workflow timestamp covers
        // both content types and does not record which one it was.
        dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_PAGE_WORKFLOW_SAVED_KEY);
    }


    @EventListener
    public void onMigrationAssessmentScreenEvent(MigrationAssessmentScreenEvent event) {
        // Uses the same BandanaKeysCatalog key that ExtendedAnalyticsManager reads back for its
        // migration-assessment stat field.
        dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_MIGRATION_ASSESSMENT_TOOL_ACCESS);
    }

}
