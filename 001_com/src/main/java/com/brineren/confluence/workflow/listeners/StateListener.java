/*
 * Drives content workflow on pages and blog posts in response to Confluence and workflow events,
 * each handler receiving the PageWorkflows resolved for the affected content. Creation, or a label
 * added to content with no recorded state, sets the workflow's initial state through StateManager.
 * A state transition assigns approvers for each approval of the new state, taking names either
 * from a non-selection selector or from the required approvers of the last matching approval
 * check, then clears the "cwPublishedVersion" property. Internal approval events become page or
 * blog post all-approve or all-reject events once all required checks exist, and completed tasks
 * publish a state select event for the current state's completed-state target.
 */
package com.brineren.confluence.workflow.listeners;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.user.Group;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.StateManager;
import com.brineren.confluence.tasks.event.AllTasksCompleteEvent;
import com.brineren.confluence.states.event.BlogPostStateSelectEvent;
import com.brineren.confluence.states.event.PageStateSelectEvent;
import com.brineren.confluence.states.event.StateTransitionEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.SelectorManager;
import com.brineren.confluence.workflow.ValueStoreManager;
import com.brineren.confluence.workflow.events.BlogPostAllApproveEvent;
import com.brineren.confluence.workflow.events.BlogPostAllRejectEvent;
import com.brineren.confluence.workflow.events.InternalApprovalEvent;
import com.brineren.confluence.workflow.events.PageAllApproveEvent;
import com.brineren.confluence.workflow.events.PageAllRejectEvent;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.ApprovalStatus;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.event.approval.ApprovalApprovedEvent;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

/**
 * Collaborators are injected once through the constructor and held in final fields, so the
 * listener keeps no state between events; everything per-event arrives through the handler
 * arguments.
 */
public class StateListener
{

    // ~ Static fields/initializers
    // =========================================================================
    private static final Logger log = Logger.getLogger(StateListener.class);

    // ~ Instance fields
    // ========================================================================

    private final StateManager stateManager;
    private final StateAccessor stateAccessor;
    private final ApprovalAccessor approvalAccessor;
    private final ApprovalManager approvalManager;
    private final UserAccessor userAccessor;
    private final SelectorManager selectorManager;
    private final ValueStoreManager valueStoreManager;
    private final ContentPropertyManager contentPropertyManager;
    private final EventPublisher eventPublisher;

    public StateListener(StateManager stateManager, StateAccessor stateAccessor,
                         ApprovalAccessor approvalAccessor,
                         ApprovalManager approvalManager, UserAccessor userAccessor,
                         SelectorManager selectorManager, ValueStoreManager valueStoreManager,
                         ContentPropertyManager contentPropertyManager,
                         EventPublisher eventPublisher)
    {
        this.stateManager = stateManager;
        this.stateAccessor = stateAccessor;
        this.approvalAccessor = approvalAccessor;
        this.approvalManager = approvalManager;
        this.userAccessor = userAccessor;
        this.selectorManager = selectorManager;
        this.valueStoreManager = valueStoreManager;
        this.contentPropertyManager = contentPropertyManager;
        this.eventPublisher = eventPublisher;

    }

    // ~ Methods
    // ================================================================

    public void handle(PageCreateEvent event, PageWorkflows pageWorkflows)
    {
        // setState does nothing when the workflow defines no initial state, so creating content
        // without a configured initial state leaves it stateless.
        setState(pageWorkflows);
    }

    public void handle(BlogPostCreateEvent event, PageWorkflows pageWorkflows)
    {
        setState(pageWorkflows);

    }

    /**
     * Approvers are assigned for every approval defined on the new state, one user at a time.
     */
    public void handle(StateTransitionEvent event, PageWorkflows pageWorkflows)
    {
        PageState newState = event.getState();
        AbstractPage page = (AbstractPage) event.getContent();

        try
        {
            List<Approval> approvals = pageWorkflows.getApprovals(newState);
            for (Approval approval : approvals)
            {
                // Stays null when the approval has neither a non-selection selector nor remembered
                // assignees, which skips assignment for that approval entirely;
                // getPreviousValidAssignees can also return null when no earlier check matches.
                String[] requiredApprovers = null;
                if ((approval.getSelector() != null) && !approval.getSelector().isSelection())
                {
                    requiredApprovers = selectorManager.getRequiredUsersNames(approval.getSelector(), pageWorkflows.getValueStore());
                }
                else if (approval.isRememberAssignees())
                {
                    requiredApprovers = getPreviousValidAssignees(page, newState, approval);
                }

                if (requiredApprovers != null)
                {
                    // The mode mirrors which branch filled requiredApprovers: selector-derived
                    // names bypass selector checks, remembered names bypass validation.
                    ApprovalManager.AssignApprovalMode mode = ((approval.getSelector() != null) && !approval.getSelector().isSelection()) ? ApprovalManager.AssignApprovalMode.BYPASS_SELECTOR_CHECKS : ApprovalManager.AssignApprovalMode.BYPASS_VALIDATION;
                    for (String requiredApprover : requiredApprovers)
                    {
                        // Names with no matching user are skipped silently rather than failing the
                        // loop.
                        ConfluenceUser assigneeUser = userAccessor.getUserByName(requiredApprover);
                        if (assigneeUser != null)
                        {
                            // The check and the status are fetched per assignee, keyed by the
                            // value store's page state rather than newState; users listed as
                            // excluded by that status, or deactivated, are not assigned.
                            ApprovalCheck approvalCheck = approvalAccessor.getLatestApprovalCheck(page, pageWorkflows.getValueStore().getPageState(), approval.getName(), 0);
                            Collection<ConfluenceUser> excludedUsers = approval.getStatus(pageWorkflows.getValueStore(), approvalCheck).getExcludedUserApprovers();
                            if (!excludedUsers.contains(assigneeUser) && !userAccessor.isDeactivated(assigneeUser))
                            {
                                approvalManager.assignApproval(page, pageWorkflows, approval.getName(), assigneeUser, null, "", mode);
                            }
                        }
                    }
                }
            }

        }
        catch (WorkflowException we)
        {
            // A WorkflowException aborts the remaining approvals and assignees, but control still
            // falls through to the property cleanup below.
            log.error("", we);
        }

        // Runs after every transition, whether assignment succeeded or not.
        cleanupWorkflowProperties(page);

    }

    /**
     * Scans all approval checks of the page from the end of the array backwards and uses only the
     * first whose name equals the approval's name. Returns null when no check matches, an empty
     * array when the status lookup fails, otherwise that check's required approvers filtered by
     * the approval's current possible approvers. Example: required ["a","b"], possible users {a},
     * no groups gives ["a"].
     */
    public String[] getPreviousValidAssignees(AbstractPage page, PageState pageState, Approval approval)
    {

        List<String> validPreviousAssignees = new ArrayList<
                String>();
        List<ApprovalCheck> approvalChecks = Arrays.asList(approvalAccessor.getApprovalChecksForAnyState(page));

        ListIterator<ApprovalCheck> iterator = approvalChecks.listIterator(approvalChecks.size());

        while (iterator.hasPrevious())
        {
            final ApprovalCheck check = iterator.previous();
            if (check.getName().equals(approval.getName()))
            {
                Collection<Group> possibleGroups = new ArrayList<Group>();
                Collection<ConfluenceUser> possibleUsers = new ArrayList<ConfluenceUser>();
                try
                {
                    // The status is computed against a fresh value store built for the page, not
                    // the caller's PageWorkflows value store.
                    ApprovalStatus status = approval.getStatus(this.valueStoreManager.createValueStore(page), check);
                    possibleGroups = status.getPossibleGroupApprovers();
                    possibleUsers = status.getPossibleUserApprovers();
                }
                catch (com.brineren.confluence.workflow.WorkflowException e)
                {
                    log.error("Error getting approval status from approval for working out valid assignees", e);
                    // An empty array is non-null, so the transition handler assigns nobody for
                    // this approval instead of treating it as "no history".
                    return validPreviousAssignees.toArray(new String[0]);
                }

                final String[] previousApprovers = check.getRequiredApprovers();
                // With no user or group restriction, every previous approver is kept unchanged,
                // including names that no longer resolve to a user.
                if (possibleGroups.isEmpty() && possibleUsers.isEmpty())
                {
                    validPreviousAssignees.addAll(Arrays.asList(previousApprovers));

                }
                else
                {
                    for (String previousApprover : previousApprovers)
                    {
                        ConfluenceUser previousApproverUser = userAccessor.getUserByName(previousApprover);
                        // In the filtered branch a name must resolve to a user and pass the user
                        // or group filter.
                        if (previousApproverUser != null
                                && userFilterMatch(previousApproverUser, possibleUsers, possibleGroups))
                        {
                            validPreviousAssignees.add(previousApprover);
                        }
                    }
                }

                return validPreviousAssignees.toArray(new String[0]);
            }
        }

        return null;
    }

    /**
     * Matches when both filters are empty, when the user is listed directly, or when the user
     * belongs to any listed group; group membership is checked one group at a time until the first
     * hit.
     */
    private boolean userFilterMatch(ConfluenceUser user, Collection<ConfluenceUser> filterUsers, Collection<Group> filterGroups)
    {
        if (filterUsers.isEmpty() && filterGroups.isEmpty()) return true;

        if (filterUsers.contains(user)) return true;

        if (!filterGroups.isEmpty())
        {
            for (Group group : filterGroups)
            {
                if (userAccessor.hasMembership(group, user))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only content with a workflow and no recorded state gets the initial state, so adding labels
     * to content already in a state never resets it.
     */
    public void handle(LabelAddEvent event, PageWorkflows pageWorkflows)
    {
        if (pageWorkflows != null)
        {
            // The labelled object is cast to AbstractPage, so this handler assumes the label was
            // added to a page or blog post.
            PageState state = this.stateAccessor.getLatestState((AbstractPage) event.getLabelled());

            if (state == null)
            {
                setState(pageWorkflows);
            }
        }
    }

    private void cleanupWorkflowProperties(AbstractPage page)
    {
        // The property is removed only when it holds a non-empty string.
        if (TextUtils.stringSet(contentPropertyManager.getStringProperty(page, "cwPublishedVersion")))
            contentPropertyManager.removeProperty(page, "cwPublishedVersion");
    }

    private void setState(PageWorkflows pageWorkflows)
    {
        if (pageWorkflows.getInitialState() == null)
        {
            return;
        }

        // The acting user is taken from the current thread's authenticated user, and the
        // workflow's read acknowledgement setting is passed through.
        stateManager.setState(pageWorkflows.getValueStore(), pageWorkflows.getInitialState(), true, AuthenticatedUserThreadLocal.get(), null, null, pageWorkflows.getReadAck());

    }

    /**
     * Looks up the content's latest state in the workflow's states container and publishes an
     * aggregate event only for a non-partial event whose state has all required checks.
     */
    public void handle(InternalApprovalEvent event, PageWorkflows pageWorkflows)
    {

        if (pageWorkflows.getStatesContainer() == null)
        {
            return;
        }

        // The latest recorded state is used here, unlike the task handler, which reads the state
        // from the value store.
        PageState pageState = stateAccessor.getLatestState(event.getAbstractPage());
        State state = pageWorkflows.getStatesContainer().getState(pageState);
        if (state == null)
        {
            log.warn("could not retrieve state from " + stateAccessor.getLatestState(event.getAbstractPage()) + " on " + event.getAbstractPage());
            return;
        }

        // Any internal approval event that is not an ApprovalApprovedEvent is treated as a
        // rejection, and the check below then looks for all required rejections.
        boolean approve = (event instanceof ApprovalApprovedEvent);
        List<Approval> approvals = state.getApprovals(event.getAbstractPage());

        // publish the all approvals event
        if (!event.isPartial() && approvalAccessor.hasAllRequiredChecks(event.getAbstractPage(), pageState, approvals, approve))
        {
            // The same event is passed twice: as a ConfluenceEvent to pick the page or blog post
            // variant, and as an InternalApprovalEvent to supply the content.
            publishAllApprovalsEvent((ConfluenceEvent) event, event, approve);
        }
    }

    /**
     * Moves content to the state named as the current state's completion target, returning
     * silently if the workflow has no states, the content has no state, or either state cannot be
     * resolved.
     */
    public void handle(AllTasksCompleteEvent event, PageWorkflows pageWorkflows) {
        if (pageWorkflows.getStatesContainer() == null)
        {
            return;
        }

        PageState pageState = pageWorkflows.getValueStore().getPageState();
        if (pageState == null) return;

        State state = pageWorkflows.getStatesContainer().getState(pageState);
        if (state == null) return;

        if (state.getCompletedStateName() == null)
        {
            return;
        }

        State newState = pageWorkflows.getStatesContainer().getState(state.getCompletedStateName());
        if (newState == null)
        {
            return;
        }

        // Anything that is not a Page is cast to BlogPost, so content of another type would fail
        // the cast here.
        AbstractPage page = pageWorkflows.getPage();
        if (page instanceof Page)
        {
            // The trailing nulls are passed as is; the state change itself is left to whatever
            // handles the select event.
            eventPublisher.publish(new PageStateSelectEvent(this, (Page) page, newState, null, null));
        }
        else
        {
            eventPublisher.publish(new BlogPostStateSelectEvent(this, (BlogPost) page, newState, null, null));
        }
    }

    /**
     * Chooses one of four events from the content type of the incoming event and the approve flag,
     * then publishes it.
     */
    private void publishAllApprovalsEvent(ConfluenceEvent event, InternalApprovalEvent approvalEvent, boolean approve)
    {
        ConfluenceEvent newEvent = null;
        if (event instanceof PageEvent)
        {
            if (approve)
                newEvent = new PageAllApproveEvent(this, (Page) approvalEvent.getAbstractPage());
            else
                newEvent = new PageAllRejectEvent(this, (Page) approvalEvent.getAbstractPage());

        }
        else if (event instanceof BlogPostEvent)
        {
            if (approve)
                newEvent = new BlogPostAllApproveEvent(this, (BlogPost) approvalEvent.getAbstractPage());
            else
                newEvent = new BlogPostAllRejectEvent(this, (BlogPost) approvalEvent.getAbstractPage());

        }
        else
        {
            // An event that is neither a page nor a blog post event throws before anything is
            // published.
            throw new RuntimeException("Invalid event " + event);
        }

        eventPublisher.publish(newEvent);
    }
}
