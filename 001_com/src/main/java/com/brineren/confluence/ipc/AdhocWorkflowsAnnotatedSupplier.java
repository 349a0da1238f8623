/*
 * Exposes page workflow data to the supplier framework under the "workflow" prefix. Each
 * @SupplierKey method answers one key for the type of its @KeyValue object. Several keys, such as
 * "duedate", "name" and "version", are declared for more than one type, so the value's type
 * decides which method applies. The methods chain across types: a page yields states, approvals,
 * tasks or a MetadataLookup. A StatesLookup yields PageStates. A state yields tasks and approvals,
 * a task yields completions, and activities and approval checks yield users, dates and comments.
 * Lookups go through the injected accessors and are done on each call.
 */
package com.brineren.confluence.ipc;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.AssignableActivity;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.UsersListResolver;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.workflow.StateService;
import com.brineren.workflow.model.Approval;
import com.servicerocket.confluence.randombits.supplier.core.annotate.AnnotatedSupplier;
import com.servicerocket.confluence.randombits.supplier.core.annotate.KeyParam;
import com.servicerocket.confluence.randombits.supplier.core.annotate.KeyValue;
import com.servicerocket.confluence.randombits.supplier.core.annotate.SupplierKey;
import com.servicerocket.confluence.randombits.supplier.core.annotate.SupplierPrefix;
import com.servicerocket.confluence.randombits.supplier.core.annotate.SupportedTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupplierPrefix("workflow")
@SupportedTypes({AbstractPage.class, PageTask.class, PageState.class, ApprovalCheck.class, MetadataLookup.class,
                TaskCompletion.class, StatesLookup.class, Assignment.class})
public class AdhocWorkflowsAnnotatedSupplier extends AnnotatedSupplier {
    private static final Logger log = LoggerFactory.getLogger(AdhocWorkflowsAnnotatedSupplier.class);

    private final StateAccessor stateAccessor;
    private final StateService stateService;
    private final ApprovalAccessor approvalAccessor;
    private final UserAccessor userAccessor;
    private final InternalWorkflowParameterManager workflowParameterManager;
    private final UsersListResolver usersListResolver;

    public AdhocWorkflowsAnnotatedSupplier(StateAccessor stateAccessor,
                                           StateService stateService,
                                           ApprovalAccessor approvalAccessor,
                                           UserAccessor userAccessor,
                                           InternalWorkflowParameterManager workflowParameterManager,
                                           UsersListResolver usersListResolver) {
        this.stateAccessor = stateAccessor;
        this.stateService = stateService;
        this.approvalAccessor = approvalAccessor;
        this.userAccessor = userAccessor;
        this.workflowParameterManager = workflowParameterManager;
        this.usersListResolver = usersListResolver;
    }

    // Any key asked of a MetadataLookup is treated as a workflow parameter name and resolved for
    // the page that the lookup wraps. A MetadataLookup is produced by the page-level "metadata"
    // key.
    @SupplierKey("{key}")
    public Object getMetadataValue(@KeyParam("key") String key,
                                   @KeyValue MetadataLookup lookup) {
        return workflowParameterManager.getParameterValue(lookup.page, key);
    }

    // "tasks" and "activetasks" are two names for the same active-task list of this state.
    @SupplierKey({"tasks", "activetasks"})
    public List<PageTask> getActiveTasks(@KeyValue PageState state) {
        return state.getPageTasks().getActiveTasks();
    }

    @SupplierKey("completedtasks")
    public List<PageTask> getCompletedTasks(@KeyValue PageState state) {
        return state.getPageTasks().getCompletedTasks();
    }

    @SupplierKey("alltasks")
    public List<PageTask> getAllTasks(@KeyValue PageState state) {
        return state.getPageTasks().get();
    }

    @SupplierKey("version")
    public int getVersion(@KeyValue PageState state) {
        return state.getVersion();
    }

    /**
     * Returns the state's expiration date under the 'duedate' key; same value as 'expirydate'.
     */
    @SupplierKey("duedate")
    public Date getDueDateLegacy(@KeyValue PageState state) {
        return state.getExpirationDate();
    }

    /**
     * Returns the state's expiration date.
     */
    @SupplierKey("expirydate")
    public Date getExpiryDate(@KeyValue PageState state) {
        return state.getExpirationDate();
    }

    // This asks the approval accessor for the checks of this particular state. The page-level
    // "approvals" key instead asks for the latest checks.
    @SupplierKey("allapprovals")
    public Collection<ApprovalCheck> getAllApprovals(@KeyValue PageState state) {
        return approvalAccessor.getApprovalChecks(state.getPage(), state);
    }

    @SupplierKey("completed")
    public boolean isCompleted(@KeyValue PageTask task) {
        return task.isCompleted();
    }

    @SupplierKey("completion")
    public TaskCompletion getLastTaskCompletion(@KeyValue PageTask task) {
        return task.getLastCompletion();
    }

    @SupplierKey("completions")
    public Collection<TaskCompletion> getTaskCompletions(@KeyValue PageTask task) {
        return task.getCompletions();
    }

    @SupplierKey("duedate")
    public Date getTaskDueDate(@KeyValue PageTask task) {
        return task.getDueDate();
    }

    @SupplierKey("outcome")
    public String getCompletionOutcome(@KeyValue TaskCompletion completion) {
        return completion.getOutcome();
    }

    // The outcome is matched by exact, case-sensitive equality with "approve". A null or different
    // outcome gives false, and an outcome such as "Approve" is not approved.
    @SupplierKey("approved")
    public boolean isCompletionApproved(@KeyValue TaskCompletion completion) {
        return "approve".equals(completion.getOutcome());
    }

    // This is matched the same way against "reject". An outcome that is neither string makes both
    // approved and rejected false.
    @SupplierKey("rejected")
    public boolean isCompletionRejected(@KeyValue TaskCompletion completion) {
        return "reject".equals(completion.getOutcome());
    }

    // "name" and "state" both return the activity's name.
    @SupplierKey({"name", "state"})
    public String getName(@KeyValue AssignableActivity activity) {
        return activity.getName();
    }

    // Only the last assignment counts. When it has non-blank names, the first element of
    // splitAndTrim's result is looked up as a username. With no assignment or blank names, the
    // result is null, not the anonymous user.
    @SupplierKey("assignee")
    public ConfluenceUser getAssignee(@KeyValue AssignableActivity activity) {
        Assignment assignment = activity.getLastAssignment();
        if (assignment != null && !StringUtils.isBlank(assignment.getAssigneeNames())) {
            String[] names = MiscUtils.splitAndTrim(assignment.getAssigneeNames());
            return userAccessor.getUserByName(names[0]);
        } else {
            return null;
        }
    }

    // The whole raw name string is handed to the resolver unsplit. When there is nothing to
    // resolve, the result is null rather than an empty collection.
    @SupplierKey("assignees")
    public Collection<ConfluenceUser> getAssignees(@KeyValue AssignableActivity activity) {
        Assignment assignment = activity.getLastAssignment();
        if (assignment != null && !StringUtils.isBlank(assignment.getAssigneeNames())) {
            return usersListResolver.getAsUsers(assignment.getAssigneeNames());
        } else {
            return null;
        }
    }

    @SupplierKey("assignment")
    public Assignment getLastAssignment(@KeyValue AssignableActivity activity) {
        return activity.getLastAssignment();
    }

    @SupplierKey("assignments")
    public Collection<Assignment> getAssignments(@KeyValue AssignableActivity activity) {
        return activity.getAssignments();
    }

    // The performer is treated as a username. The key-based lookup is not tried.
    @SupplierKey("user")
    public ConfluenceUser getActivityUser(@KeyValue Activity activity) {
        return userAccessor.getUserByName(activity.getPerformer());
    }

    @SupplierKey("date")
    public Date getActivityDate(@KeyValue Activity activity) {
        return activity.getDate();
    }

    @SupplierKey("comment")
    public String getComment(@KeyValue Activity activity) {
        return activity.getComment();
    }

    @SupplierKey("name")
    public String getName(@KeyValue ApprovalCheck approval) {
        return approval.getName();
    }

    @SupplierKey("approved")
    public boolean isApproved(@KeyValue ApprovalCheck approval) {
        return approval.isApproved();
    }

    @SupplierKey("rejected")
    public boolean isRejected(@KeyValue ApprovalCheck approval) {
        return approval.isRejected(true);
    }

    @SupplierKey("version")
    public int getVersion(@KeyValue ApprovalCheck approval) {
        return approval.getVersion();
    }

    // The date comes from the last approver only. It is null when no one has approved yet.
    @SupplierKey("date")
    public Date getDate(@KeyValue ApprovalCheck approval) {
        Approver lastApprover = approval.getLastApprover();
        return lastApprover == null ? null : lastApprover.getDate();
    }

    // Like the date, the comment comes from the last approver and is null when there is none.
    @SupplierKey("comment")
    public String getComment(@KeyValue ApprovalCheck approval) {
        Approver lastApprover = approval.getLastApprover();
        return lastApprover == null ? null : lastApprover.getComment();
    }

    // The required approver names are joined with commas into one string, because the resolver
    // takes a single delimited list.
    @SupplierKey("assignees")
    public Collection<ConfluenceUser> getAssignees(@KeyValue ApprovalCheck approvalCheck) {
        String[] requiredUsers = approvalCheck.getRequiredApprovers();
        return usersListResolver.getAsUsers(String.join(",", requiredUsers));
    }

    // This uses the workflow model's Assignment, which has a single assignee name. It is looked up
    // directly, with no splitting as in the AssignableActivity version.
    @SupplierKey("assignee")
    public ConfluenceUser getAssignee(@KeyValue ApprovalCheck approvalCheck) {
        com.brineren.workflow.model.Assignment assignment = approvalCheck.getLastAssignment();
        if (assignment != null && !StringUtils.isBlank(assignment.getAssignee())) {
            return userAccessor.getUserByName(assignment.getAssignee());
        } else {
            return null;
        }
    }

    @SupplierKey("user")
    public ConfluenceUser getUser(@KeyValue ApprovalCheck approval) {
        Approver lastApprover = approval.getLastApprover();
        return lastApprover == null ? null : userAccessor.getUserByName(lastApprover.getUser());
    }

    // The list has one entry per recorded approval, in the order of getApprovals(). The lookup
    // result is added without a null check, so an unresolved performer leaves whatever
    // getUserByName returned in the list.
    @SupplierKey({"users", "approvers"})
    public List<ConfluenceUser> getUsers(@KeyValue ApprovalCheck approval) {
        List<ConfluenceUser> users = new ArrayList<>();
        for (Approval userApproval : approval.getApprovals()) {
            ConfluenceUser user = userAccessor.getUserByName(userApproval.getPerformer());
            users.add(user);
        }
        return users;
    }

    // The key is compared with state names case-insensitively. "all" first adds every state, then
    // the loop still adds name matches. For example, with states [Draft, All] and key "all", the
    // result is [Draft, All, All]. An unknown key gives an empty list.
    @SupplierKey("{key}")
    public List<PageState> getStates(@KeyValue StatesLookup statesLookup,
                                     @KeyParam("key") String key) {
        List<PageState> states = new ArrayList<>();
        if (key.equalsIgnoreCase("all")) {
            states.addAll(statesLookup.states);
        }
        for (PageState pageState : statesLookup.states) {
            if (pageState.getName().equalsIgnoreCase(key)) {
                states.add(pageState);
            }
        }
        return states;
    }

    @SupplierKey("approvals")
    public Collection<ApprovalCheck> getApprovalChecks(@KeyValue AbstractPage page) {
        return approvalAccessor.getLatestApprovalChecks(page);
    }

    @SupplierKey("state")
    public PageState getState(@KeyValue AbstractPage page) {
        // The state service's current state is cast to PageState. This depends on the service
        // returning that type for pages.
        return (PageState) stateService.getCurrentState(page);
    }

    @SupplierKey("states")
    public StatesLookup getStates(@KeyValue AbstractPage page) {
        // a page with the reserved id gets a single mock state instead of its stored states
        if (page.getId() == WorkflowReporterBugFixer.HARDCODED_STATES_ID.longValue()) {
            log.info("supplier returning hard coded states for page: " + page);
            List<PageState> hardcodedstates = new ArrayList<>();
            hardcodedstates.add(new PageState("Mock State"));
            return new StatesLookup(hardcodedstates);
        }

        // Every other page wraps its stored states, so a StatesLookup key can then pick states by
        // name or "all".
        return new StatesLookup(stateAccessor.getPageStates(page));
    }

    // Unlike the state-level "tasks" key, this goes through the page's latest state. It returns a
    // new empty list when the page has no state, so callers never get null.
    @SupplierKey("tasks")
    public Collection<PageTask> getTasks(@KeyValue AbstractPage page) {
        PageState pageState = stateAccessor.getLatestState(page);
        if (pageState != null) {
            return pageState.getPageTasks().getActiveTasks();
        }
        return new ArrayList<>();
    }

    // Wrapping the page lets a following key be answered by getMetadataValue as a parameter name.
    @SupplierKey("metadata")
    public MetadataLookup getMetadata(@KeyValue AbstractPage page) {
        return new MetadataLookup(page);
    }
}
