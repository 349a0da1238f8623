/*
 * Records when workflow, approval, read-confirmation, state-selection and migration-screen events
 * last occurred, plus the id of the content most recently approved or rejected. Each public method
 * is an event listener taking one event type, and the EventPublisher is handed to the superclass.
 * Most handlers pass a key from BandanaKeysCatalog to dispatcherAnalyticsManager. The
 * read-confirmation handlers instead give readAckInformationGatherer the system-default-zone clock
 * and a literal stat name. A few handlers check the event first, and the rest record on every
 * event of their type.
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
import com.brineren.confluence.workflow.events.BlogPostWorkflowSaveEvent;
import com.brineren.confluence.workflow.events.GlobalWorkflowLinkedToCategoryEvent;
import com.brineren.confluence.workflow.events.PageApprovalApproveEvent;
import com.brineren.confluence.workflow.events.PageWorkflowSaveEvent;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowEditedEventImpl;
import com.brineren.workflow.event.TaskAssignEvent;
import com.brineren.workflow.event.TaskCompleteEvent;
import com.brineren.workflow.event.approval.ApprovalApprovedEvent;
import com.brineren.workflow.event.approval.ApprovalAssignedEvent;
import com.brineren.workflow.event.approval.ApprovalRejectedEvent;
import com.brineren.workflow.event.readack.ReadAcknowledgedEvent;
import com.brineren.workflow.model.SignatureType;
import com.opensymphony.util.TextUtils;

import java.time.Clock;

public class StatsListener extends WorkflowsListener {

  /**
   * Target of the catalog-keyed timestamp and value entries, set once in the constructor.
   */
  private DispatcherAnalyticsManager dispatcherAnalyticsManager;
  /**
   * Target of the read-confirmation timestamps, which are named by plain strings rather than
   * catalog keys.
   */
  private ReadAckInformationGatherer readAckInformationGatherer;

  public StatsListener(final EventPublisher eventPublisher,
    final DispatcherAnalyticsManager dispatcherAnalyticsManager, final ReadAckInformationGatherer readAckInformationGatherer) {
    super(eventPublisher);
    this.dispatcherAnalyticsManager = dispatcherAnalyticsManager;
    this.readAckInformationGatherer = readAckInformationGatherer;
  }

  @EventListener
  public void onTaskAssigned(TaskAssignEvent assignEvent) {
    // Records only when the task exists, has a last assignment, and that assignment names an
    // assignee (TextUtils.stringSet is false for null or empty). An assignment event that clears
    // the assignee leaves the timestamp unchanged.
    if (assignEvent.getTask() != null && assignEvent.getTask().getLastAssignment() != null
            && TextUtils.stringSet(assignEvent.getTask().getLastAssignment().getAssignee())){
      dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_TASK_ASSIGNED_KEY);
    }
  }

  @EventListener
  public void onTaskCompleted(TaskCompleteEvent completeEvent){
    // The event alone is not enough here, because the task itself must report that it is completed
    // before the timestamp moves.
    if (completeEvent.getTask() != null && completeEvent.getTask().isCompleted()){
      dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_TASK_COMPLETED_KEY);
    }
  }

  @EventListener
  public void onReadAcknowledged(final ReadAcknowledgedEvent event){
    // A new default-zone Clock is built on each call and passed with the stat name, so the
    // gatherer gets the time source rather than a ready timestamp.
    readAckInformationGatherer.setReadAckTimeStampStat(Clock.systemDefaultZone(), "latestReadConfirmation");
  }

  @EventListener
  public void onApprovalRoleAssigned(ApprovalRoleAssignmentEvent assignEvent) {
    // Records unconditionally, with no check on the event's contents.
    dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_APPROVAL_ROLE_ASSIGNED_KEY);
  }

  @EventListener
  public void onBlogPostApprovalWithCredentials(BlogPostApprovalApproveEvent event) {
    // Skips partial approvals and approvals whose signature type is missing or NONE, so only a
    // finished approval that carried a signature counts as "with credentials".
    if (!event.isPartial() && event.getApproval() != null && event.getApproval().getSignatureType() != null
            && !SignatureType.NONE.equals(event.getApproval().getSignatureType()))
      dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_APPROVAL_WITH_CREDENTIALS_KEY);
  }

  @EventListener
  public void onPageApprovalWithCredentials(PageApprovalApproveEvent event) {
    // Uses the same rule and key as the blog post handler, so the entry reflects whichever content
    // type was approved last.
    if (!event.isPartial() && event.getApproval() != null && event.getApproval().getSignatureType() != null
            && !SignatureType.NONE.equals(event.getApproval().getSignatureType()))
      dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_APPROVAL_WITH_CREDENTIALS_KEY);
  }

  @EventListener
  public void onReadAckDueDateChange(ReadAckDueDateChangeEventImpl event) {
    readAckInformationGatherer.setReadAckTimeStampStat(Clock.systemDefaultZone(),"latestDueDateModified");
  }

  @EventListener
  public void onNewReadAckRequest(ReadAckNewRequest event){
    readAckInformationGatherer.setReadAckTimeStampStat(Clock.systemDefaultZone(),"latestNewReadAckRequestSent");
  }

  @EventListener
  public void onReadAckSuppressReadAck(ReadAckSupressReadConfirmation event) {
    readAckInformationGatherer.setReadAckTimeStampStat(Clock.systemDefaultZone(),"latestSuppressReadAckUnticked");
  }

  @EventListener
  public void onGlobalWorkflowLinkedToCategory(GlobalWorkflowLinkedToCategoryEvent event) {
    dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_WORKFLOW_LINKED_TO_SPACE_CATEGORY_KEY);
  }

  @EventListener
  public void onApprovalAssignedEvent(ApprovalAssignedEvent event){
    dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_APPROVAL_ASSIGNED_KEY);
  }

  @EventListener
  public void onApprovalOrRejectApproveEvent(ApprovalApprovedEvent event){
    dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_APPROVED_OR_REJECTED_KEY);
    if (event.getAbstractPage() != null) {
      // The timestamp above is written before this null check. An approval without a page
      // therefore updates the time but keeps the previous content id, and the two entries can then
      // describe different events.
      dispatcherAnalyticsManager.setAnalyticsEntry(BandanaKeysCatalog.LATEST_CONTENT_APPROVED_OR_REJECTED_KEY,
              event.getAbstractPage().getIdAsString());
    }
  }

  /**
   * Overloads the approved handler by event type. Rejections write the same two keys as approvals,
   * so neither entry tells which outcome happened.
   */
  @EventListener
  public void onApprovalOrRejectApproveEvent(ApprovalRejectedEvent event){
    dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_APPROVED_OR_REJECTED_KEY);
    if (event.getAbstractPage() != null) {
      dispatcherAnalyticsManager.setAnalyticsEntry(BandanaKeysCatalog.LATEST_CONTENT_APPROVED_OR_REJECTED_KEY,
              event.getAbstractPage().getIdAsString());
    }
  }

  @EventListener
  public void onStateSelectEvent(UserSelectedStateEvent event){
    dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_STATE_SELECTED_KEY);
  }

  @EventListener
  public void onSpaceWorkflowSaved(SpaceWorkflowEditedEventImpl event){
    dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_SPACE_WORKFLOW_SAVED_KEY);
  }

  @EventListener
  public void onPageWorkflowSaved(PageWorkflowSaveEvent event){
    dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_PAGE_WORKFLOW_SAVED_KEY);
  }

  @EventListener
  public void onBlogPostWorkflowSaved(BlogPostWorkflowSaveEvent event){
    // Blog post saves write the page-workflow key, so that entry covers saves of either content
    // type.
    dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_PAGE_WORKFLOW_SAVED_KEY);
  }

  @EventListener
  public void onMigrationAssessmentScreenEvent(MigrationAssessmentScreenEvent event) {
    // Records each time the migration assessment screen event fires, keeping only the latest time.
    dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_MIGRATION_ASSESSMENT_TOOL_ACCESS);
  }

}
