/*
 * Records which users have worked on a page or blog post by reacting to workflow and
 * content-update events and passing user names to ContributorsManager. Approval decisions, state
 * changes and content updates credit the user logged in on the current thread. Approval and task
 * assignments instead credit the performer and, when present, the assignee of the assignment.
 * Content updates count only when the content has workflows or approvals of its own, or its space
 * has workflows. Every handler casts the event content to AbstractPage, so events about other
 * content types would fail with a ClassCastException.
 */
package com.brineren.confluence.contributors;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.workflow.event.StateChangeEvent;
import com.brineren.workflow.event.TaskAssignEvent;
import com.brineren.workflow.event.approval.ApprovalApprovedEvent;
import com.brineren.workflow.event.approval.ApprovalAssignedEvent;
import com.brineren.workflow.event.approval.ApprovalRejectedEvent;
import com.brineren.workflow.model.Assignment;

import org.apache.commons.lang3.StringUtils;

public class ContributorsListener extends WorkflowsListener
{
    private final ContributorsManager contributorsManager;
    private final WorkflowAccessor workflowAccessor;

    public ContributorsListener(@ComponentImport final EventPublisher eventPublisher, final ContributorsManager contributorsManager, final WorkflowAccessor workflowAccessor)
    {
        // The publisher is handed to WorkflowsListener; this class keeps no reference to it.
        super(eventPublisher);
        this.contributorsManager = contributorsManager;
        this.workflowAccessor = workflowAccessor;
    }

    @EventListener
    public void approvalApprovedEvent(ApprovalApprovedEvent event)
    {
        // The user to credit is whoever is authenticated on the thread that raised the event, not
        // a user carried by the event.
        AbstractPage content = (AbstractPage) event.getContent();
        updatePage(content, AuthenticatedUserThreadLocal.getUsername());
    }

    @EventListener
    public void approvalRejectedEvent(ApprovalRejectedEvent event)
    {
        AbstractPage content = (AbstractPage) event.getContent();
        updatePage(content, AuthenticatedUserThreadLocal.getUsername());
    }

    @EventListener
    public void approvalAssignedEvent(ApprovalAssignedEvent event)
    {
        AbstractPage content = (AbstractPage) event.getContent();
        // Assignment events credit the users named in the assignment, not the current thread user.
        updatePageAssignment(content, event.getAssignment());
    }

    @EventListener
    public void stateChangeEvent(StateChangeEvent event)
    {
        AbstractPage content = (AbstractPage) event.getContent();
        updatePage(content, AuthenticatedUserThreadLocal.getUsername());
    }

    @EventListener
    public void taskAssignedEvent(TaskAssignEvent event)
    {
        AbstractPage content = (AbstractPage) event.getContent();
        updatePageAssignment(content, event.getAssignment());
    }

    @EventListener
    public void pageUpdateEvent(PageUpdateEvent event)
    {
        AbstractPage content = (AbstractPage) event.getContent();
        // Without this check every edit of any page would write a contributors property. Edits are
        // tracked only when the page or its space has workflows.
        if (workflowAccessor.hasWorkflowsOrApprovals(content) || workflowAccessor.hasWorkflows(content.getSpace()))
        {
            updatePage(content, AuthenticatedUserThreadLocal.getUsername());
        }
    }

    @EventListener
    public void blogpostUpdateEvent(BlogPostUpdateEvent event)
    {
        AbstractPage content = (AbstractPage) event.getContent();
        if (workflowAccessor.hasWorkflowsOrApprovals(content) || workflowAccessor.hasWorkflows(content.getSpace()))
        {
            updatePage(content, AuthenticatedUserThreadLocal.getUsername());
        }
    }

    /**
     * Thin wrapper that keeps every handler going through the same call to ContributorsManager.
     */
    private void updatePage(final AbstractPage page, final String userName)
    {
        contributorsManager.addContributor(page, userName);
    }

    /**
     * The performer is added first and the assignee second, so the assignee ends up as the most
     * recent entry. addContributor ignores names it cannot resolve to a user.
     */
    private void updatePageAssignment(final AbstractPage page, final Assignment assignment)
    {
        contributorsManager.addContributor(page, assignment.getPerformer());
        // A blank or null assignee is skipped, so unassigned tasks credit only the performer.
        if (StringUtils.isNotBlank(assignment.getAssignee()))
        {
            contributorsManager.addContributor(page, assignment.getAssignee());
        }
    }
}
