package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;

/**
 * Sends a workflow event, named by its source and type, for one page.
 */
public interface WorkflowsNotificationPublisher
{
    void publish(String eventSource, String eventType, String pageWorkflow, AbstractPage page);
}
