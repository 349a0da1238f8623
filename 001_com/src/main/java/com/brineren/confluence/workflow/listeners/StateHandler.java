/*
 * Drives a page's or blog post's workflow state from Confluence and workflow events, each handler
 * taking the event plus a PageWorkflows bundle. Page creation, update and label events set the
 * initial state only when no state exists yet. A state transition assigns approvers for the
 * approvals of the new state, either from each approval's selector or from remembered previous
 * assignees. A remembered assignee is rebuilt from activity records or from stored approval
 * checks. Approval events are turned into page or blog "all approved" or "all rejected" events
 * once every required check agrees. All-tasks-complete events request a move to the state's
 * configured completed state.
 */
package com.brineren.confluence.workflow.listeners;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityRecord;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.service.ApprovalActivityService;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.StateManager;
import com.brineren.confluence.states.event.StateTransitionEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostStateSelectEvent;
import com.brineren.confluence.states.event.page.PageStateSelectEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.tasks.event.AllTasksCompleteEvent;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StateHandler {
    private static final Logger log = LoggerFactory.getLogger(StateHandler.class);
    private final StateManager stateManager;
    private final StateAccessor stateAccessor;
    private final ApprovalAccessor approvalAccessor;
    private final ApprovalManager approvalManager;
    private final UserAccessor userAccessor;
    private final SelectorManager selectorManager;
    private final ValueStoreManager valueStoreManager;
    private final ComalaPropertiesSetManager contentPropertyManager;
    private final EventPublisher eventPublisher;
    private final AttachmentManager attachmentManager;
    private final ApprovalActivityService approvalActivityService;
    private final DocumentActivityUpgradeService documentActivityUpgradeService;
    private final DarkFeatureManager darkFeatureManager;

    public StateHandler(StateManager stateManager, StateAccessor stateAccessor,
            ApprovalAccessor approvalAccessor, ApprovalManager approvalManager,
            @ComponentImport UserAccessor userAccessor, SelectorManager selectorManager,
            ValueStoreManager valueStoreManager, ComalaPropertiesSetManager contentPropertyManager,
            @ComponentImport EventPublisher eventPublisher,
            @ComponentImport AttachmentManager attachmentManager,
            ApprovalActivityService approvalActivityService,
            DocumentActivityUpgradeService documentActivityUpgradeService,
            @ComponentImport DarkFeatureManager darkFeatureManager) {
        this.stateManager = stateManager;
        this.stateAccessor = stateAccessor;
        this.approvalAccessor = approvalAccessor;
        this.approvalManager = approvalManager;
        this.userAccessor = userAccessor;
        this.selectorManager = selectorManager;
        this.valueStoreManager = valueStoreManager;
        this.contentPropertyManager = contentPropertyManager;
        this.eventPublisher = eventPublisher;
        this.attachmentManager = attachmentManager;
        this.approvalActivityService = approvalActivityService;
        this.documentActivityUpgradeService = documentActivityUpgradeService;
        this.darkFeatureManager = darkFeatureManager;
    }

    /**
     * Goes straight to setState, so the initial state is applied whether or not the page already
     * has one; it does nothing only when no initial state is configured.
     */
    public void handle(PageWorkflows pageWorkflows) {
        setState(pageWorkflows);
    }

    /**
     * Applies the initial state only to content that has no recorded state yet, so ordinary edits
     * to content already in a workflow leave its state alone.
     */
    public void handle(PageUpdateEvent event, PageWorkflows pageWorkflows) {
        PageState pageState = stateAccessor.getLatestState(pageWorkflows.getPage());
        if (pageState == null) {
            setState(pageWorkflows);
        }
    }

    /**
     * Runs after a state change: for each approval of the new state it works out a list of user
     * names or keys, resolves them to users and assigns them. All approvals share one try block,
     * so a WorkflowException from any of them stops the rest.
     */
    public void handle(StateTransitionEvent event, PageWorkflows pageWorkflows) {
        AbstractPage page = (AbstractPage) event.getContent();

        try {
            List<Approval> approvals = pageWorkflows.getApprovals(event.getState());

            for (Approval approval : approvals) {
                String[] requiredApprovers = null;
                // A non-selection selector takes priority even when remembering assignees is also
                // on; remembered assignees are only used when there is no selector or the selector
                // is a selection type.
                if (approval.getSelector() != null && !approval.getSelector().isSelection()) {
                    //so it's not a selection type so it's normal
                    requiredApprovers = selectorManager.getRequiredUsersNames(approval.getSelector(), pageWorkflows.getValueStore());
                }else if(approval.isRememberAssignees()) {
                    //user chose to remember previous assignees so deal with maybe approver selections
                    requiredApprovers = getPreviousValidAssignees(page, approval);
                }
                // Null means neither source applies, or no previous approval check was found, so
                // this approval gets no automatic assignees. An empty array reaches the loop below
                // and assigns nobody.
                if(requiredApprovers == null) {
                    continue;
                }

                // Remembered assignees (when no selector supplied the users), or any assigner user or
                // group condition, bypass validation completely. Otherwise only selector checks are
                // bypassed, and the remaining assignment validation still applies.
                ApprovalManager.AssignApprovalMode mode = ((approval.isRememberAssignees() && (approval.getSelector() == null || approval.getSelector().isSelection())) || approval.getAllowedAssignerUserCondition() != null || approval.getAllowedAssignerGroupCondition() != null)
                        ? ApprovalManager.AssignApprovalMode.BYPASS_VALIDATION
                        : ApprovalManager.AssignApprovalMode.BYPASS_SELECTOR_CHECKS;

                for (String requiredApprover : requiredApprovers) {

                    // Each entry may be a user name or a user key, and entries that match neither
                    // are skipped quietly.
                    ConfluenceUser assigneeUser = getConfluenceUser(requiredApprover);
                    if(assigneeUser == null) {
                        continue;
                    }
                    // The latest check for this approval is read again for each assignee, so the
                    // excluded-user list reflects assignments already made earlier in this loop.
                    ApprovalCheck approvalCheck = approvalAccessor.getLatestApprovalCheckInCurrentState(page, approval.getName());
                    Collection<ConfluenceUser> excludedUsers = approval.getStatus(pageWorkflows.getValueStore(), approvalCheck).getExcludedUserApprovers();
                    // Users excluded by the approval's status and deactivated users are never
                    // assigned, even if a selector or an earlier assignment named them.
                    if(excludedUsers.contains(assigneeUser) || userAccessor.isDeactivated(assigneeUser)) {
                        continue;
                    }
                    // The null and empty-string arguments are passed unchanged for every automatic
                    // assignment; the mode chosen above decides which checks assignApproval skips.
                    approvalManager.assignApproval(page, pageWorkflows, approval.getName(), assigneeUser, null, "", mode);
                }
            }
        } catch (WorkflowException we) {
            // The error is logged with an empty message, and handling falls through to the
            // property cleanup below.
            log.error("", we);
        }
        // Runs after every transition, including one whose approver assignment failed, so the
        // cwPublishedVersion property never outlives a state change.
        cleanupWorkflowProperties(page);
    }

    /**
     * Looks up by user name first and falls back to treating the string as a user key. Returns
     * null when neither lookup finds a user.
     */
    private ConfluenceUser getConfluenceUser(String requiredApprover) {
        ConfluenceUser assigneeUser = userAccessor.getUserByName(requiredApprover);
        if(assigneeUser == null) {
            assigneeUser = userAccessor.getExistingUserByKey(new UserKey(requiredApprover));
        }
        return assigneeUser;
    }

    /**
     * Rebuilds the assignees of the last assignment round for this approval and keeps those who
     * are still possible approvers under the approval's current status. A null return means there
     * is no history to reuse.
     */
    private String[] getPreviousValidAssignees(AbstractPage page, Approval approval) {
        List<String> validPreviousAssignees = new ArrayList<>();
        ApprovalCheck check = getApprovalCheck(page, approval);

        // No previous check means nothing to remember, and the caller skips the approval entirely.
        if(Objects.isNull(check)) {
            return null;
        }

        Collection<Group> possibleGroups = new ArrayList<Group>();
        Collection<ConfluenceUser> possibleUsers = new ArrayList<ConfluenceUser>();
        try {
            ApprovalStatus status = approval.getStatus(valueStoreManager.createValueStore(page), check);
            possibleGroups = status.getPossibleGroupApprovers();
            possibleUsers = status.getPossibleUserApprovers();
        } catch (com.brineren.confluence.workflow.WorkflowException e) {
            log.error("Error getting approval status from approval for working out valid assignees", e);
            // A status failure yields an empty array rather than null, so the approval is
            // processed but nobody is assigned.
            return validPreviousAssignees.toArray(new String[0]);
        }

        String[] previousApprovers = check.getRequiredApprovers();

        // if no user & group exist we should assume all prior assignees are valid
        if(possibleGroups.isEmpty() && possibleUsers.isEmpty()) {
            // These names are kept even if they no longer resolve to a user; the caller's lookup
            // drops them later.
            validPreviousAssignees.addAll(Arrays.asList(previousApprovers));
        } else {
            // With a user or group filter in place, only previous approvers who resolve to a user
            // and match the filter survive, in their original order.
            for(String previousApprover: previousApprovers) {
                ConfluenceUser previousApproverUser = getConfluenceUser(previousApprover);
                if(previousApproverUser != null && userFilterMatch(previousApproverUser, possibleUsers, possibleGroups)) {
                    validPreviousAssignees.add(previousApprover);
                }
            }
        }
        return validPreviousAssignees.toArray(new String[0]);
    }

    /**
     * Takes assignees from the document activity records only when the page has been upgraded and
     * the dark feature flag is present and reported as not enabled for all users. An empty flag
     * lookup counts as enabled through orElse(true), which keeps the stored-approval-check path.
     */
    private ApprovalCheck getApprovalCheck(AbstractPage page, Approval approval) {
        ApprovalCheck check = null;
        if (documentActivityUpgradeService.hasAlreadyBeenUpgraded(page)
                && !darkFeatureManager.isEnabledForAllUsers("brineren.workflows.oracledb.oldactivity.enabled").orElse(true)) {
            // To get the last assignees we first get all of the assignments, then keep only the most recent assignment of each assignee
            List<Pair<String, Long>> assignments = getRecordsAndDates(page.getId(), approval.getName(),
                    ActionType.Subtype.APPROVAL_ASSIGNED.getValue(),
                    ActionDetailType.APPROVAL_USER_ASSIGNED.getValue());
            // Keeps each assignee's latest assignment. For example, assignments (alice,100),
            // (bob,150), (alice,200) become (bob,150), (alice,200); an unassignment (bob,180) then
            // removes bob, leaving only alice. Equal timestamps are not "later", so ties keep both
            // entries.
            assignments.removeIf(pair -> assignments
                    .stream()
                    .filter(otherPair -> otherPair.getKey().equals(pair.getKey()) && otherPair.getValue() > pair.getValue())
                    .findFirst().orElse(null) != null);
            // We now get all of the unassignments
            List<Pair<String, Long>> unassignments = getRecordsAndDates(page.getId(), approval.getName(),
                    ActionType.Subtype.APPROVAL_UNASSIGNED.getValue(),
                    ActionDetailType.APPROVAL_USER_UNASSIGNED.getValue());
            // We finally remove all of the assignees that have an unassignment occurring after their assignment
            assignments.removeIf(assignment -> unassignments
                    .stream()
                    .filter(unassignment -> unassignment.getKey().equals(assignment.getKey())
                            && unassignment.getValue() > assignment.getValue())
                    .findFirst().orElse(null) != null);
            // The check is synthetic and carries only required approvers; when everyone has been
            // unassigned it stays null, and the approval is skipped.
            if (!assignments.isEmpty()) {
                check = new ApprovalCheck();
                check.setRequiredApprovers(assignments.stream().map(Pair::getKey).collect(Collectors.toList()).toArray(new String[0]));
            }
        } else {
            // Reversing the array's order and taking the first name match yields the check that
            // appears last in the accessor's array for this approval.
            List<ApprovalCheck> approvalChecks = Arrays.asList(approvalAccessor.getApprovalChecks(page));
            Collections.reverse(approvalChecks);

            check = approvalChecks.stream()
                    .filter(approvalCheck -> approvalCheck.getName().equals(approval.getName()))
                    .findFirst()
                    .orElse(null);
        }
        return check;
    }

    /**
     * Flattens the activity records of the given type into (detail value, record moment) pairs,
     * keeping only details of the given detail type. A null or empty record list gives an empty
     * list.
     */
    private List<Pair<String, Long>> getRecordsAndDates(Long pageId, String approvalName, String type, String detailType) {
        List<BaseActivityRecord> activityRecordList = approvalActivityService
                .getApprovalAssignees(pageId, approvalName, type);
        if (activityRecordList != null && !activityRecordList.isEmpty()) {
            // The LinkedHashSet drops identical value-and-moment pairs while keeping record order;
            // the order of details within a single record comes from an unordered set.
            Set<Pair<String, Long>> recordAndDate = new LinkedHashSet<>();

            activityRecordList.forEach((record) -> {
                recordAndDate.addAll(Arrays.stream(record.getActivityDetails())
                        .filter(detail -> (detail.getType().equals(detailType)))
                        .map(detail -> ImmutablePair.of(detail.getValue(), record.getMoment()))
                        .collect(Collectors.toSet()));
            });

            return new ArrayList<>(recordAndDate);
        }
        return Collections.emptyList();
    }

    /**
     * An empty user list and an empty group list together match everyone. Otherwise the user must
     * be listed directly or belong to at least one of the groups.
     */
    private boolean userFilterMatch(ConfluenceUser user, Collection<ConfluenceUser> filterUsers,
            Collection<Group> filterGroups) {
        if (filterUsers.isEmpty() && filterGroups.isEmpty()) {
            return true;
        }

        if (filterUsers.contains(user)) {
            return true;
        }

        if (!filterGroups.isEmpty()) {
            for (Group group : filterGroups) {
                if (userAccessor.hasMembership(group, user)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Does nothing without workflows; otherwise sets the initial state only when the labelled
     * content has no state. The labelled object is cast to AbstractPage, so it must be a page or
     * blog post.
     */
    public void handle(LabelAddEvent event, PageWorkflows pageWorkflows) {
        if (pageWorkflows != null) {
            PageState state = stateAccessor.getLatestState((AbstractPage) event.getLabelled());

            if (state == null) {
                setState(pageWorkflows);
            }
        }
    }

    /**
     * Removes the cwPublishedVersion content property only when it holds non-blank text.
     */
    private void cleanupWorkflowProperties(AbstractPage page) {
        if (StringUtils.isNotBlank(contentPropertyManager.getStringProperty(page, "cwPublishedVersion"))) {
            contentPropertyManager.removeProperty(page, "cwPublishedVersion");
        }
    }

    /**
     * Shared by the create, update and label handlers. It applies the initial state as the user
     * bound to the current thread, passing the workflow's read-acknowledgement setting and the
     * fixed true flag.
     */
    private void setState(PageWorkflows pageWorkflows) {
        if (pageWorkflows.getInitialState() == null) {
            return;
        }
        this.stateManager.setState(pageWorkflows.getValueStore(), pageWorkflows.getInitialState(), true, AuthenticatedUserThreadLocal.get(), null, null, pageWorkflows.getReadAck());
    }

    /**
     * Fires the aggregate approve or reject event only for a complete, non-partial approval event
     * whose state still resolves, and only once every approval of that state has an up-to-date
     * check that agrees.
     */
    public void handle(InternalApprovalEvent event, PageWorkflows pageWorkflows) {
        if (pageWorkflows.getStatesContainer() == null) {
            return;
        }
        PageState pageState = this.stateAccessor.getLatestState(event.getAbstractPage());
        State state = pageWorkflows.getStatesContainer().getState(pageState);

        if (state == null) {
            log.warn("could not retrieve state from " + pageState + " on " + event.getAbstractPage());
            return;
        }

        // Any approval event other than ApprovalApprovedEvent is treated as a rejection.
        boolean approve = event instanceof ApprovalApprovedEvent;

        List<Approval> approvals = state.getApprovals(event.getAbstractPage());

        // The event object must also be a ConfluenceEvent, because the cast fails otherwise.
        if (!event.isPartial() && hasAllRequiredChecks(event.getAbstractPage(), pageState, approvals, approve))
            publishAllApprovalsEvent((ConfluenceEvent) event, event, approve);
    }

    /**
     * Moves content to the state's completed state when its tasks are all done. Each missing link
     * returns silently: container, current state, state definition, completed-state name or the
     * target state.
     */
    public void handle(AllTasksCompleteEvent event, PageWorkflows pageWorkflows) {
        if (pageWorkflows.getStatesContainer() == null) {
            return;
        }

        PageState pageState = pageWorkflows.getValueStore().getPageState();
        if (pageState == null) {
            return;
        }

        State state = pageWorkflows.getStatesContainer().getState(pageState);
        if (state == null) {
            return;
        }

        if (state.getCompletedStateName() == null) {
            // no new state assigned to complete tasks
            return;
        }

        State newState = pageWorkflows.getStatesContainer().getState(
                state.getCompletedStateName());
        if (newState == null) {
            return;
        }

        // change to new state
        AbstractPage page = pageWorkflows.getPage();

        // Anything that is not a Page is cast to BlogPost, so other content types would fail the
        // cast here.
        if (page instanceof Page)
            eventPublisher.publish(new PageStateSelectEvent(this,
                            (Page) page, newState, null, null));
        else
            eventPublisher.publish(new BlogPostStateSelectEvent(
                            this, (BlogPost) page, newState, null, null));
    }

    /**
     * Chooses one of four events by content kind (page or blog) and outcome (approve or reject),
     * so listeners react to the whole approval set rather than to single votes.
     */
    private void publishAllApprovalsEvent(ConfluenceEvent event,
            InternalApprovalEvent approvalEvent, boolean approve) {
        ConfluenceEvent newEvent;

        if (event instanceof PageEvent) {
            if (approve)
                newEvent = new PageAllApproveEvent(this,
                        (Page) approvalEvent.getAbstractPage());
            else
                newEvent = new PageAllRejectEvent(this,
                        (Page) approvalEvent.getAbstractPage());
        } else if (event instanceof BlogPostEvent) {
            if (approve)
                newEvent = new BlogPostAllApproveEvent(this,
                        (BlogPost) approvalEvent.getAbstractPage());
            else
                newEvent = new BlogPostAllRejectEvent(this,
                        (BlogPost) approvalEvent.getAbstractPage());
        } else {
            // Unexpected condition... should never happen...
            throw new RuntimeException("Invalid event " + event);
        }

        eventPublisher.publish(newEvent);
    }

    /**
     * Returns true only when every required approval name has a current check for this state that
     * is approved (or rejected, for a rejection). An empty requirement list is false, so states
     * without approvals never fire the aggregate event.
     */
    private boolean hasAllRequiredChecks(AbstractPage page, PageState pageState,
            List<Approval> requiredApprovals, boolean approve) {
        // Duplicate approval names collapse into one required entry in the set built next.
        if (requiredApprovals.isEmpty())
            return false;

        HashSet<String> required = makeRequiredSet(requiredApprovals);

        List<ApprovalCheck> checks = this.approvalAccessor.getLatestApprovalChecks(page);

        Collections.reverse(checks); // list of checks are now ordered in a predicable way.

        for (ApprovalCheck check : checks) {
            // When the page state is null, checks from any state are considered. Only the first
            // up-to-date check found for each name is judged. For example, with {A,B} required,
            // checks A approved and then B approved return true, but a B that is not approved
            // returns false at once.
            if (pageState == null || (check.getStateId() == pageState.getId()))
                if (required.contains(check.getName())
                        && check.isCheckUpToDate(page, pageState, true, attachmentManager)) {
                    if (approve) {
                        if (!check.isApproved()) {
                            return false;
                        }
                    } else {
                        if (!check.isRejected(true)) {
                            return false;
                        }
                    }

                    required.remove(check.getName()); // remove found approval... avoids double approvals causing issues.

                    if (required.isEmpty()) {
                        return true;
                    }
                }
        }

        // Reached when at least one required name has no up-to-date check in the current state.
        return false;
    }

    /**
     * Names only; approvals that share a name count once.
     */
    private HashSet<String> makeRequiredSet(List<Approval> requiredApprovals) {
        return requiredApprovals.stream().map(Approval::getName).collect(Collectors.toCollection(HashSet::new));
    }

}
