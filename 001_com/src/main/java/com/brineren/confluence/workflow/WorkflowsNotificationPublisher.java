package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;

/**
 * Sends a workflow notification, with its subject and message, to the given users for one page.
 */
public interface WorkflowsNotificationPublisher
{
    void publish(String subject, String message, String users, AbstractPage page);
}
