/*
 * Builds the document activity history of a page by merging read-acknowledgement, state-change,
 * task and approval activities, then orders them for display. The full-history generate walks the
 * page's states in list order; for each it may emit a state-change entry, emits entries for live
 * and deleted tasks, and emits the approval checks linked to that state, skipping checks that a
 * task completion already refers to. The merged list is sorted oldest first with
 * ActivityComparator, and activities without a usable state are tagged with the state id seen
 * before them. The list is then clustered by state and reversed so the newest comes first. The
 * single-state generate builds just one state's entry and approvals and returns them keyed by that
 * state.
 */
package com.brineren.confluence.documentActivity.usecases;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionType.Subtype;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivity;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivityApprovals;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivityReadAcks;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivityStates;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivityTasks;
import com.brineren.confluence.readack.activity.ReadAckActivityManager;
import com.brineren.confluence.readack.activity.ReadAckActivityModel;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.tasks.model.PageTasks;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.model.ApprovalCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GenerateDocumentActivityUseCase implements GenerateDocumentActivity {
    private static final Logger log = LoggerFactory.getLogger(GenerateDocumentActivityUseCase.class);

    private final StateAccessor stateAccessor;
    private final ApprovalAccessor approvalAccessor;
    private final WorkflowAccessor workflowAccessor;
    private final ReadAckActivityManager readAckActivityManager;
    private final GenerateDocumentActivityTasks documentActivityTasks;
    private final GenerateDocumentActivityApprovals documentActivityApprovals;
    private final GenerateDocumentActivityReadAcks documentActivityReadConfirmations;
    private final GenerateDocumentActivityStates documentActivityStates;

    public GenerateDocumentActivityUseCase(WorkflowAccessor workflowAccessor, StateAccessor stateAccessor, ApprovalAccessor approvalAccessor, ReadAckActivityManager readAckActivityManager, GenerateDocumentActivityTasks documentActivityTasks, GenerateDocumentActivityApprovals documentActivityApprovals, GenerateDocumentActivityReadAcks documentActivityReadConfirmations, GenerateDocumentActivityStates documentActivityStates) {
        this.workflowAccessor = workflowAccessor;
        this.stateAccessor = stateAccessor;
        this.approvalAccessor = approvalAccessor;
        this.readAckActivityManager = readAckActivityManager;
        this.documentActivityTasks = documentActivityTasks;
        this.documentActivityApprovals = documentActivityApprovals;
        this.documentActivityReadConfirmations = documentActivityReadConfirmations;
        this.documentActivityStates = documentActivityStates;
    }

    @Override
    public List<Activity> generate(AbstractPage page) throws Exception {
        List<Activity> activities = new ArrayList<>();
        if (page == null) {
            return activities;
        }
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        List<PageState> states = stateAccessor.getPageStates(page);
        if (hasDuplicates(states)) {
            throw new Exception("Page " + page.getId() + " has duplicate states");
        }

        // Copied into a LinkedList because Arrays.asList is fixed-size and removeIf would throw
        // once it removed an element; the copy is shared by every loop pass, so checks removed
        // while handling one state stay removed for all later states.
        LinkedList<ApprovalCheck> approvalChecks = new LinkedList<>(Arrays.asList(approvalAccessor.getApprovalChecks(page)));
        List<ReadAckActivityModel> readAcks = readAckActivityManager.getReadAckActivities(page);
        // Read-acknowledgement activities are generated once for the whole page, not per state.
        if (!readAcks.isEmpty()) {
            activities.addAll(documentActivityReadConfirmations.generate(page, readAcks));
        }

        for (int i = 0; i < states.size(); i++) {
            PageState state = states.get(i);
            // States are shown unless the page has workflows flagged to hide them; a null
            // PageWorkflows means states are shown.
            boolean hideState = pageWorkflows != null && pageWorkflows.isHidStates();

            // This will prevent us from showing two state change entries, where we should show the last state and its change reason
            if (!nextStateHasChangeReason(i, states) && !hideState) {
                // For states [X, A, A'] where A' equals A apart from a change reason, i=1 is
                // skipped and i=2 is compared with X, so a single entry shows the move from X to
                // A' with its reason; with only [A, A'] the index > 1 guard makes A' be compared
                // with A.
                PageState previousState = getPreviousState(i, states);
                activities.addAll(documentActivityStates.generate(state, previousState));
            }

            PageTasks pageTasks = state.getPageTasks();
            List<Integer> approvalsToIgnore = new ArrayList<>();
            if (pageTasks != null) {
                if (pageTasks.getTasks() != null && !pageTasks.getTasks().isEmpty()) {
                    List<PageTask> tasks = pageTasks.getTasks();
                    // Approval check ids completed through these tasks are removed from
                    // approvalChecks below, so those checks get no separate approval entry;
                    // deleted tasks contribute no ids.
                    approvalsToIgnore = getTasksCompletedApprovals(tasks);
                    activities.addAll(documentActivityTasks.generate(state, tasks));
                }
                if (pageTasks.getDeletedTasks() != null && !pageTasks.getDeletedTasks().isEmpty()) {
                    List<PageTask> tasks = pageTasks.getDeletedTasks();
                    activities.addAll(documentActivityTasks.generate(state, tasks));
                }
            }

            removeTasksApprovals(approvalChecks, approvalsToIgnore);

            // Only checks whose stateId equals this state's id are reported for it; a check
            // matching no state never produces an activity.
            List<ApprovalCheck> stateApprovals = approvalChecks.stream()
                    .filter(approvalCheck -> approvalCheck.getStateId() == state.getId())
                    .collect(Collectors.toList());

            if (!stateApprovals.isEmpty()) {
                activities.addAll(documentActivityApprovals.generate(state, stateApprovals));
            }
        }

        // Sorting has to come first: addStateIdForReadConfirmations tags each activity with the
        // last state entry before it in this time order.
        activities.sort(new ActivityComparator());
        addStateIdForReadConfirmations(activities);
        // Grouping keeps the sorted order inside each state, and reversing the whole list then
        // puts the newest group and its newest activity first.
        List<Activity> result = groupActivitiesByState(activities);
        Collections.reverse(result);
        return result;
    }

    @Override
    public LinkedHashMap<PageState, List<Activity>> generate(AbstractPage page, PageState state) throws Exception {
        if (page == null) return null;
        List<Activity> activities = new ArrayList<>(documentActivityStates.generate(state, null));
        LinkedList<ApprovalCheck> approvalChecks = new LinkedList<>(Arrays.asList(approvalAccessor.getApprovalChecks(page)));
        List<Integer> approvalsToIgnore = new ArrayList<>();

        removeTasksApprovals(approvalChecks, approvalsToIgnore);

        List<ApprovalCheck> stateApprovals = approvalChecks.stream()
                .filter(approvalCheck -> approvalCheck.getStateId() == state.getId())
                .collect(Collectors.toList());

        if (!stateApprovals.isEmpty()) {
            activities.addAll(documentActivityApprovals.generate(state, stateApprovals));
        }

        activities.sort(new ActivityComparator());

        // Map.of builds an immutable single-entry map that is copied into a LinkedHashMap to match
        // the return type; Map.of rejects null keys and values.
        return new LinkedHashMap<>(Map.of(state, activities));
    }

    /**
     * Keeps the id of the last activity that has a state and is not STATE_CLOSED; every other
     * activity gets that id as its STATE_ID detail, or -1 if no such activity came before it.
     * Example: [state 7 entry, read ack, STATE_CLOSED entry, state 9 entry, read ack] tags the
     * first read ack and the closing entry with 7 and the last read ack with 9.
     */
    private void addStateIdForReadConfirmations(List<Activity> activities) {
        Integer stateId = -1;
        for (Activity activity : activities) {
            if (activity.getState() != null && !Subtype.STATE_CLOSED.equals(activity.getAction().getActionType().getSubtype())) {
                stateId = activity.getState();
            } else {
                activity.getAction().getActionDetails().addDetail(ActionDetailType.STATE_ID, String.valueOf(stateId));
            }
        }
    }

    /**
     * Drops activities with no STATE_ID detail, groups the rest by Activity::getState (the
     * LinkedHashMap keeps groups in the order their first member appears and members in sorted
     * order), and flattens the groups back into one list.
     */
    private List<Activity> groupActivitiesByState(List<Activity> activities) {
        LinkedHashMap<Integer, List<Activity>> groupByState = activities.stream()
                .filter(act -> act.getAction().getActionDetails().getDetailValue(ActionDetailType.STATE_ID) != null)
                .collect(Collectors.groupingBy(Activity::getState,
                        LinkedHashMap::new,
                        Collectors.toList()));

        return groupByState.entrySet().stream()
                .flatMap(elem -> elem.getValue().stream())
                .collect(Collectors.toList());
    }

    /**
     * Orders by moment, then for equal moments by first actor, then by a fixed task and approval
     * subtype order; pairs not covered return 0, and since List.sort is stable they keep the order
     * in which they were added.
     */
    private static class ActivityComparator implements Comparator<Activity> {

        private static final String ANONYMOUS_USER = "anonymous";

        /* Compares activities assigned to the same state. Different versions, documents, etc. are not taken into account.
         */
        @Override
        public int compare(Activity firstActivity, Activity secondActivity) {
            // Moments differ, decide by time (oldest happened first)
            if (firstActivity.getMoment() != secondActivity.getMoment()) {
                // Example: moments 1000 and 2000 give Long.compare = -1, so the 1000 activity
                // sorts first.
                return Long.compare(firstActivity.getMoment(), secondActivity.getMoment());
            }
            // Moments are equal, hardcode the order
            String firstActorName = firstActivity.getAction().getActors().get(0).getName();
            String secondActorName = secondActivity.getAction().getActors().get(0).getName();
            // Different actors: anonymous first, then by name
            if (!firstActorName.equals(secondActorName)) {
                // With equal moments, actors com.brineren.anonymous and alice give -1, putting the
                // anonymous one first; two named actors fall back to StringUtils.compare on their
                // names.
                if (isAnonymousUser(firstActorName) && !isAnonymousUser(secondActorName)) {
                    return -1;
                }
                if (!isAnonymousUser(firstActorName) && isAnonymousUser(secondActorName)) {
                    return 1;
                }
                return StringUtils.compare(firstActorName, secondActorName);
            }
            // Same moment and same actor: task creation precedes its assignment or unassignment,
            // which precede a due date being set or deleted, and approval assignment changes
            // precede a state expiry update.
            if (firstActivity.getAction().getActionType().getSubtype().equals(Subtype.TASK_CREATION)
                    && (secondActivity.getAction().getActionType().getSubtype().equals(Subtype.TASK_ASSIGNMENT)
                    || secondActivity.getAction().getActionType().getSubtype().equals(Subtype.TASK_UNASSIGNMENT))) {
                return -1;
            }
            if ((firstActivity.getAction().getActionType().getSubtype().equals(Subtype.TASK_ASSIGNMENT)
                    || firstActivity.getAction().getActionType().getSubtype().equals(Subtype.TASK_UNASSIGNMENT))
                    && secondActivity.getAction().getActionType().getSubtype().equals(Subtype.TASK_CREATION)) {
                return 1;
            }
            if ((firstActivity.getAction().getActionType().getSubtype().equals(Subtype.TASK_ASSIGNMENT)
                    || firstActivity.getAction().getActionType().getSubtype().equals(Subtype.TASK_UNASSIGNMENT))
                    && secondActivity.getAction().getActionType().getSubtype().equals(Subtype.TASK_DUE_DATE)) {
                return -1;
            }
            if (firstActivity.getAction().getActionType().getSubtype().equals(Subtype.TASK_DUE_DATE)
                    && (secondActivity.getAction().getActionType().getSubtype().equals(Subtype.TASK_ASSIGNMENT)
                    || secondActivity.getAction().getActionType().getSubtype().equals(Subtype.TASK_UNASSIGNMENT))) {
                return 1;
            }
            if (firstActivity.getAction().getActionType().getSubtype().equals(Subtype.TASK_DUE_DATE_DELETED)
                    && (secondActivity.getAction().getActionType().getSubtype().equals(Subtype.TASK_ASSIGNMENT)
                    || secondActivity.getAction().getActionType().getSubtype().equals(Subtype.TASK_UNASSIGNMENT))) {
                return 1;
            }
            if ((firstActivity.getAction().getActionType().getSubtype().equals(Subtype.TASK_ASSIGNMENT)
                    || firstActivity.getAction().getActionType().getSubtype().equals(Subtype.TASK_UNASSIGNMENT))
                    && secondActivity.getAction().getActionType().getSubtype().equals(Subtype.TASK_DUE_DATE_DELETED)) {
                return -1;
            }
            if ((firstActivity.getAction().getActionType().getSubtype().equals(Subtype.APPROVAL_UNASSIGNED)
                    || firstActivity.getAction().getActionType().getSubtype().equals(Subtype.APPROVAL_ASSIGNED))
                    && secondActivity.getAction().getActionType().getSubtype().equals(Subtype.STATE_EXPIRY_UPDATE)) {
                return -1;
            }
            return 0;
        }

        private static boolean isWorkflowUser(String firstActorName, String secondActorName) {
            return "com.brineren.workflow".equals(firstActorName) || "com.brineren.workflow".equals(secondActorName);
        }

        private static boolean isAnonymousUser(String actorName) {
            return "com.brineren.anonymous".equals(actorName);
        }
    }

    private boolean nextStateHasChangeReason(int index, List<PageState> states) {
        // False for the last state; otherwise true when the following state carries a change
        // reason and equals this one apart from it.
        if (index == states.size() - 1) return false;
        return stateHasChangeReason(index + 1, states);
    }

    private boolean stateHasChangeReason(int index, List<PageState> states) {
        // Needs index >= 1; callers only pass index + 1 or an index already checked to be above 1.
        PageState previousState = states.get(index - 1);
        PageState actualState = states.get(index);
        return actualState.getStateChangeReason() != null && previousState.equalsIgnoreChangeReason(actualState);
    }

    private PageState getPreviousState(int index, List<PageState> states) {
        PageState previousState = null;
        // Skips back over the state the change reason was added to, so the comparison is against
        // the state before that; index 0 gets null.
        if (index > 1 && stateHasChangeReason(index, states)) {
            previousState = states.get(index - 2);
        } else if (index > 0) {
            previousState = states.get(index - 1);
        }

        return previousState;
    }

    /**
     * Collects the approval check ids recorded on task completions, skipping 0, which the code
     * treats as no linked check; tasks with null or empty completions add nothing, and repeated
     * ids do no harm to the contains check in removeTasksApprovals.
     */
    private List<Integer> getTasksCompletedApprovals(List<PageTask> tasks) {
        List<Integer> approvalsIds = new ArrayList<>();
        if (tasks == null || tasks.isEmpty()) return approvalsIds;

        tasks.forEach(task -> {
            List<TaskCompletion> completions = task.getCompletions();
            if (completions == null || completions.isEmpty()) return;
            completions.forEach(completed -> {
                if (completed.getApprovalCheckId() != 0) {
                    approvalsIds.add(completed.getApprovalCheckId());
                }
            });
        });
        return approvalsIds;
    }

    /**
     * Removes in place from the list passed in; in the page-wide generate that list is shared
     * across all states.
     */
    private void removeTasksApprovals(List<ApprovalCheck> approvalChecks, List<Integer> approvalsToIgnore) {
        //remove approvals assigned by Tasks
        approvalChecks.removeIf(approvalCheck -> approvalsToIgnore.contains(approvalCheck.getId()));
    }

    /**
     * Set.add returns false for a repeated id, so ids [3, 5, 3] report true at the third element;
     * an empty list reports false.
     */
    private boolean hasDuplicates(List<PageState> states) {
        Set<Integer> seen = new HashSet<>();
        for (PageState state : states) {
            if (!seen.add(state.getId())) {
                return true;
            }
        }
        return false;
    }
}
