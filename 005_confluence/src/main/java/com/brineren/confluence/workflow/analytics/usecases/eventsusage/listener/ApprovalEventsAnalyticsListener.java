/*
 * Counts approval activity for analytics: each handled approval event adds one to the shared total
 * counter and one to the approval counter. Approve and reject events count only when marked
 * partial, while assignment and default unassignment events count every time. Spring picks the two
 * counters by qualifier name, and the event publisher is passed to the WorkflowsListener parent.
 */
package com.brineren.confluence.workflow.analytics.usecases.eventsusage.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.analytics.usecases.eventsusage.contracts.EventCounterManager;
import com.brineren.confluence.workflow.events.BlogPostApprovalApproveEvent;
import com.brineren.confluence.workflow.events.BlogPostApprovalAssignedEvent;
import com.brineren.confluence.workflow.events.BlogPostApprovalRejectEvent;
import com.brineren.confluence.workflow.events.DefaultApprovalUnassignedEvent;
import com.brineren.confluence.workflow.events.PageApprovalApproveEvent;
import com.brineren.confluence.workflow.events.PageApprovalAssignedEvent;
import com.brineren.confluence.workflow.events.PageApprovalRejectEvent;

import org.springframework.beans.factory.annotation.Qualifier;

public class ApprovalEventsAnalyticsListener extends WorkflowsListener {

    private final EventCounterManager approvalEventCounterUseCase;
    /**
     * The total counter is injected under the same qualifier in the read-ack, state and task
     * listeners as well.
     */
    private final EventCounterManager totalEventCounterUseCase;

    public ApprovalEventsAnalyticsListener(
        EventPublisher eventPublisher,
        @Qualifier("approvalEventCounterUseCase") EventCounterManager approvalEventCounterUseCase,
        @Qualifier("totalEventCounterUseCase") EventCounterManager totalEventCounterUseCase) {
        super(eventPublisher);
        this.approvalEventCounterUseCase = approvalEventCounterUseCase;
        this.totalEventCounterUseCase = totalEventCounterUseCase;
    }

    @EventListener
    public void onPageApprovalApproveEvent(PageApprovalApproveEvent event) {
        // Only partial approvals are counted; an approve event whose isPartial is false changes
        // neither counter.
        if (event.isPartial()) {
            incrementCounters();
        }
    }

    @EventListener
    public void onBlogPostApprovalApproveEvent(BlogPostApprovalApproveEvent event) {
        if (event.isPartial()) {
            incrementCounters();
        }
    }

    @EventListener
    public void onPageApprovalRejectEvent(PageApprovalRejectEvent event) {
        // Rejections follow the same rule, so non-partial reject events leave both counters
        // unchanged.
        if (event.isPartial()) {
            incrementCounters();
        }
    }

    @EventListener
    public void onBlogPostApprovalRejectEvent(BlogPostApprovalRejectEvent event) {
        if (event.isPartial()) {
            incrementCounters();
        }
    }

    @EventListener
    public void onPageApprovalAssignedEvent(PageApprovalAssignedEvent event) {
        // Every assignment is counted, with no partial check.
        incrementCounters();
    }

    @EventListener
    public void onBlogPostApprovalAssignedEvent(BlogPostApprovalAssignedEvent event) {
        incrementCounters();
    }

    @EventListener
    public void onDefaultApprovalUnassignedEvent(DefaultApprovalUnassignedEvent event) {
        incrementCounters();
    }

    /**
     * The total is incremented before the approval counter. If the second call throws, the total
     * has already gone up by one while the approval count has not.
     */
    private void incrementCounters() {
        this.totalEventCounterUseCase.increment();
        this.approvalEventCounterUseCase.increment();
    }
}
