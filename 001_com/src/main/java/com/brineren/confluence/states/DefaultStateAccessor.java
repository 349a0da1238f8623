/*
 * Keeps a page's workflow state history as an ordered list of PageState records stored through
 * PageStateDao. The latest state and the latest final state are kept as separate DAO entries.
 * Reads go through getPageStates, which turns a missing list into an empty one, and
 * getLatestState, which falls back to the last list entry and stores it. Writes either append a
 * new state (changeState) or replace the last entry with the edited latest state (updatePageState,
 * used by the task, timer and expiry methods). State ids are expected to be 1-based and equal to
 * their list position. Collaborators other than the DAO and the dark-feature manager are fetched
 * from the Spring context in afterPropertiesSet.
 */
package com.brineren.confluence.states;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;
import com.brineren.confluence.states.dao.PageStateDao;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.DeletionActivity;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.PageStateTimer;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.Timer;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.ParameterResolver;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.user.WorkflowAuthenticatedUserThreadLocal;
import com.brineren.workflow.StateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * ApplicationContextAware and InitializingBean are used only to fetch the remaining collaborators
 * once the context has been set.
 */
@Component
public class DefaultStateAccessor implements StateAccessor, ApplicationContextAware, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(DefaultStateAccessor.class);
    private ApplicationContext applicationContext;
    private final PageStateDao pageStateDao;
    /**
     * Set in afterPropertiesSet rather than in the constructor, so this field and the four below
     * it are null until then.
     */
    private WorkflowAccessor workflowAccessor;
    private ParameterResolver parameterResolver;
    private StateService stateService;
    private DocumentActivityUpgradeService documentActivityUpgradeService;
    private ApprovalAccessor approvalAccessor;
    private final DarkFeatureManager darkFeatureManager;

    public DefaultStateAccessor(PageStateDao pageStateDao, @ComponentImport DarkFeatureManager darkFeatureManager) {
        this.pageStateDao = pageStateDao;
        this.darkFeatureManager = darkFeatureManager;
    }

    /**
     * Spring calls setApplicationContext before this method, so the context is available for the
     * five getBean lookups. Any lookup that cannot be resolved makes getBean throw and bean
     * startup fail.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        this.workflowAccessor = applicationContext.getBean(WorkflowAccessor.class);
        this.parameterResolver = applicationContext.getBean(ParameterResolver.class);
        this.stateService = applicationContext.getBean(StateService.class);
        this.documentActivityUpgradeService = applicationContext.getBean(DocumentActivityUpgradeService.class);
        this.approvalAccessor = applicationContext.getBean(ApprovalAccessor.class);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Prefers the DAO's stored latest state. If there is none, it takes the last entry of the full
     * list and stores that as latest, so later calls skip the list read. For example, ids [1,2,3]
     * with no stored latest return state 3 and store it. The page is set on the result each time.
     * Null means the page has no states.
     */
    @Override
    public PageState getLatestState(AbstractPage abstractPage) {
        PageState state = pageStateDao.getLatestPageState(abstractPage);
        if (state == null) {
            List<PageState> allStates = getPageStates(abstractPage);
            if ((allStates != null) && !allStates.isEmpty()) {
                state = allStates.get(allStates.size() - 1);
            }

            if (state != null) {
                pageStateDao.setLatestPageState(abstractPage, state);
            }
        }
        if (state != null) {
            state.setPage(abstractPage);
        }

        return state;
    }

    @Override
    public PageState getLatestFinalState(AbstractPage page) {
        return pageStateDao.getLatestFinalPageState(page);
    }

    @Override
    public void setLatestFinalState(AbstractPage page, PageState state) {
        pageStateDao.setLatestFinalPageState(page, state);
    }

    @Override
    public void removeLatestFinalState(AbstractPage page) {
        pageStateDao.removeLatestFinalPageState(page);
    }

    @Override
    public void setPageStates(AbstractPage abstractPage, List<PageState> pageStates) {
        documentActivityUpgradeService.isSpaceStatusUpgradeSuccess(abstractPage);
        pageStateDao.setPageStates(abstractPage, pageStates);
    }

    /**
     * Assumes the given state is an edited version of the last list entry. For ids [1,2,3] it
     * drops 3 and appends the given state, so the count stays at three. On an empty list it simply
     * appends.
     */
    private void updatePageState(AbstractPage page, PageState state) {
        List<PageState> states = getPageStates(page);
        // drop the last state
        if (!states.isEmpty()) {
            states.remove(states.size() - 1);
        }
        // and then add the updated last one
        states.add(state);
        setPageStates(page, states);
    }

    /**
     * Never returns null, so callers can add to the result and write it back directly.
     */
    @Override
    public List<PageState> getPageStates(AbstractPage page) {
        List<PageState> states = pageStateDao.getPageStates(page);
        if (states == null) {
            states = new ArrayList<>();
        }
        return states;
    }

    /**
     * Only the latest page version may change state. The current state is enriched from the page
     * workflows before the comparison. If it already matches the target, nothing is stored and the
     * current state is returned. The exception is when both states are published: a move from one
     * published state to another still records a new entry.
     */
    @Override
    public PageState changeState(AbstractPage page, PageState pageState, boolean moveOpenTasks) {
        if (!page.isLatestVersion()) {
            throw new RuntimeException("can only set state on the latest version of page " + page);
        }
        PageState currentState = getLatestState(page);
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);

        if (currentState != null && pageWorkflows != null) {
            currentState = pageWorkflows.getEnrichedPageState(currentState);
        }

        boolean isCurrentAndTargetStatesFinal = currentState != null && currentState.isPublished() && pageState.isPublished();

        if (currentState != null && currentState.matchesState(pageState) && !isCurrentAndTargetStatesFinal)
            return currentState;

        // Ids continue from the current state. A current id of 4 gives 5, and no current state
        // gives 1.
        int id;
        if (currentState == null) {
            id = 1; // id of the first state
        } else {
            id = currentState.getId() + 1;
        }

        pageState.setId(id);

        // move open tasks to new state
        if (currentState != null && moveOpenTasks)
            moveOpenTasks(currentState, pageState);

        // add pagestate to list of pagestates
        List<PageState> states = getPageStates(page);
        // The new state is appended as a new entry, unlike updatePageState, which replaces the
        // last one.
        states.add(pageState);

        // update pagestates on object
        setPageStates(page, states);
        // Approval checks are saved only when the new state is final in the workflow definition
        // and the listener-disabled flag is known and false. orElse(true) counts an unknown flag
        // as set.
        if (pageWorkflows != null && pageWorkflows.getStatesContainer() != null) {
            State workflowPageState = pageWorkflows.getStatesContainer().getState(pageState);
            // If the new state is a final state
            if (workflowPageState != null && workflowPageState.isFinalState()) {
                // Only when the new activity listener is not disabled
                if (!darkFeatureManager.isEnabledForAllUsers("brineren.workflows.newactivity.listener.disabled").orElse(true)) {
                    // Store the approval checks from before this final state
                    approvalAccessor.saveApprovalChecksBeforeLastFinalState(page);
                }
            }
        }

        // setup predefined task due dates
        setupPredefinedTaskDueDates(page, pageState);

        // Returns the state that was current before the change, possibly enriched, or null when
        // this is the first state. The new state is not returned.
        return currentState;
    }

    /**
     * Method used to update the expiration date of given page for current state
     *
     * @param page               Page to change expiration date
     * @param expirationDate     Expiration date to set
     */
    @Override
    public PageState changeExpiryDate(AbstractPage page, Date expirationDate) {
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        PageState latest = getLatestState(page);

        // When the page has workflows but no state yet, the initial state is created first so the
        // date has a state to go on. If that creation fails, latest stays null and nothing is
        // stored.
        if (latest == null && pageWorkflows != null) {
            forceCreateInitialState(page, pageWorkflows);
            latest = getLatestState(page);
        }

        if (latest != null) {
            // The change is recorded on the latest state under the workflow user's name, then
            // written back as the last list entry.
            latest.updateExpirationDate(expirationDate, WorkflowAuthenticatedUserThreadLocal.getUsername());
            updatePageState(page, latest);
        }

        // The result is enriched only when page workflows exist.
        return pageWorkflows == null ? latest : pageWorkflows.getEnrichedPageState(latest);
    }

    /**
     * Sets the workflow's initial state through StateService. Any exception is logged and
     * swallowed, so callers must re-read the latest state to learn whether it worked.
     */
    private void forceCreateInitialState(AbstractPage page, PageWorkflows pageWorkflows) {
        try {
            stateService.setState(
                    page,
                    pageWorkflows.getStatesContainer().getInitialState().getName(),
                    "Initializing state for the first time"
            );
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * For each task in the workflow definition of the new state that has a due-date timer,
     * computes the date with the parameter resolver. It stores that date on the page task with the
     * same name, together with the workflow user and the current time. Tasks without a timer keep
     * their dates. Each task is persisted separately through updateTask.
     */
    private void setupPredefinedTaskDueDates(AbstractPage page, PageState newState) {
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        if (pageWorkflows == null) {
            return;
        }
        State state = pageWorkflows.getState(newState.getName());

        if (state != null) {
            state.getTasks().forEach(task -> {
                Timer taskTimerDueDate = task.getDueDateTimer();
                if (taskTimerDueDate != null) {
                    Date expiryDate = taskTimerDueDate.getDueDate(parameterResolver, page);
                    PageTask pageTask = newState.getPageTasks().getByName(task.getName());
                    pageTask.setCurrentDueDate(new DueDateRecord(
                            expiryDate,
                            WorkflowAuthenticatedUserThreadLocal.getUsername(),
                            new Date()));
                    updateTask(page, pageTask);
                }
            });
        }
    }

    /**
     * Copies every active task of the current state into the new state, dated with the new state's
     * date. Only the last assignment is carried over, with its comment, groups and due date. Each
     * copied task keeps the original task's current due date, and the originals stay on the old
     * state.
     */
    private void moveOpenTasks(PageState currentState, PageState newState) {
        List<PageTask> openTasks = currentState.getPageTasks().getActiveTasks();
        for (PageTask task : openTasks) {
            PageTask newTask =
                    new PageTask(
                            task.getPerformer(),
                            task.getName(),
                            task.getType(),
                            newState.getDate(),
                            task.getComment());
            Assignment assignment = task.getLastAssignment();
            if (assignment != null) {
                Assignment newAssignment =
                        new Assignment(
                                assignment.getPerformer(),
                                newState.getDate(),
                                assignment.getAssignee(),
                                null,
                                assignment.getGroups(),
                                assignment.getDueDate());
                newAssignment.setComment(assignment.getComment());
                newTask.addAssignment(newAssignment);
            }
            newTask.setCurrentDueDate(task.getCurrentDueDate());
            newState.getPageTasks().add(newTask);
        }
    }

    /**
     * Ids are treated as 1-based positions, so only ids from 1 to the list size are looked up and
     * anything else returns null. Because the check uses the list size, with ids [1,2,4] a request
     * for id 4 returns null even though that state exists.
     */
    @Override
    /**
     * return the pagestate which matches this id
     */
    public PageState getState(AbstractPage page, int id) {
        List<PageState> states = getPageStates(page);

        if ((id > 0) && (id <= states.size())) {
            PageState state;

            // With the fix flag on, the whole list is scanned instead of indexed. The lookup
            // throws on a missing id, on duplicated ids, or on an approval check that points at an
            // absent state. An id gap is only logged.
            if (darkFeatureManager.isEnabledForAllUsers("com.brineren.workflow.getstate.missing.duplicated.states.fix").orElse(false)) {
                List<Integer> stateIds = states.stream().map(PageState::getId).collect(Collectors.toList());
                Integer firstIdOutOfSequence = findIdOutOfSequence(stateIds);

                if (firstIdOutOfSequence != null) {
                    log.warn("Id: " + firstIdOutOfSequence + " is out of sequence in the states xml [" + stateIds + "].");
                }

                List<Integer> duplicates = new ArrayList<>();
                state = findStateAndDuplicates(states, id, duplicates);

                if (state == null) {
                    throw new RuntimeException("State id " + id + " not found in the states list.");
                }
                if (!duplicates.isEmpty()) {
                    throw new RuntimeException("Duplicated state ids (" + duplicates + ") were present in the states list.");
                }

                ApprovalCheck checkReferringToMissingState = findApprovalCheckReferringToMissingState(page, states);
                if (checkReferringToMissingState != null) {
                    throw new RuntimeException(
                            "ApprovalCheck: " + checkReferringToMissingState.getId() + " refers to state id: "
                            + checkReferringToMissingState.getStateId() + " but this state is not present in the states list ");
                }
            } else {
                // Without the flag, the id is trusted as a position. Id 3 reads index 2, and that
                // entry must carry id 3 or an exception is thrown.
                state = states.get(id - 1);
                if (state.getId() != id) {
                    throw new RuntimeException("Invalid state id in record: " + state.getId() + " but it should be " + id);
                }
            }

            return state;
        }

        return null;
    }

    /**
     * Returns the id that was found, not its position. Ids [1,2,4] give 4, and ids [1,2,3] give
     * null.
     */
    private Integer findIdOutOfSequence(List<Integer> states) {
        // Returns the first id that doesn't match its position; this should not happen.
        for (int index = 1; index <= states.size(); index++) {
            int id = states.get(index - 1);
            if (id != index) {
                return id;
            }
        }
        return null;
    }

    /**
     * Returns the matching state and adds to duplicates each id already seen. For ids [1,2,2,3] it
     * adds 2. If the requested id repeats, the last matching state is kept. The AtomicReference
     * serves only as a holder the lambda can write to.
     */
    private PageState findStateAndDuplicates(List<PageState> states, int id, List<Integer> duplicates) {
        List<Integer> stateIdList = new ArrayList<>();
        AtomicReference<PageState> foundState = new AtomicReference<>();
        states.forEach(state -> {
            if (state.getId() == id) {
                foundState.set(state);
            }
            if (stateIdList.contains(state.getId())) {
                duplicates.add(state.getId());
            }
            stateIdList.add(state.getId());
        });
        return foundState.get();
    }

    /**
     * Returns the first approval check whose state id matches no state in the list. It returns
     * null when every check matches or there are no checks.
     */
    private ApprovalCheck findApprovalCheckReferringToMissingState(AbstractPage page, List<PageState> states) {
        List<ApprovalCheck> approvalChecks = Arrays.asList(approvalAccessor.getApprovalChecks(page));
        return approvalChecks.stream().filter(approvalCheck ->
                states.stream().filter(state -> state.getId() == approvalCheck.getStateId()).findFirst().orElse(null) == null
        ).findFirst().orElse(null);
    }

    /**
     * Edits only the latest state. Pages without a state are skipped without any log entry.
     */
    @Override
    public void updateTask(AbstractPage page, PageTask task) {
        PageState latest = getLatestState(page);

        if (latest == null)
            return;

        latest.getPageTasks().update(task);
        updatePageState(page, latest);
    }

    /**
     * Moves the task from the latest state's active list to its deleted list, stamped with the
     * signed-in user, the current time and the comment. The task is looked up by id before
     * removal, so the stored task, not the argument, is returned. Unlike the due-date code, the
     * user comes from AuthenticatedUserThreadLocal. Returns null when the page has no state.
     */
    @Override
    public PageTask removeTask(AbstractPage page, PageTask task, String comment) {
        PageState latest = getLatestState(page);

        if (latest == null)
            return null;

        PageTask pageTask = latest.getPageTasks().getById(task.getId());
        latest.getPageTasks().remove(task.getId());
        DeletionActivity deletionActivity = new DeletionActivity(AuthenticatedUserThreadLocal.getUsername(), new Date());
        deletionActivity.setComment(comment);
        pageTask.setDeletion(deletionActivity);
        latest.getPageTasks().addDeletedTask(pageTask);
        updatePageState(page, latest);
        return pageTask;
    }

    /**
     * Replaces the matching timer on the latest state and writes the state back. Does nothing when
     * there is no state.
     */
    @Override
    public void updateTimer(AbstractPage page, PageStateTimer timer) {
        PageState latest = getLatestState(page);

        if (latest == null)
            return;

        latest.replaceTimer(timer);
        updatePageState(page, latest);
    }

    /**
     * Unlike updateTask, a missing state is logged as a warning before returning.
     */
    @Override
    public void addTask(AbstractPage page, PageTask task) {
        PageState latest = getLatestState(page);

        if (latest == null) {
            log.warn("there is no page state on " + page + ". cannot add task");
            return;
        }

        latest.getPageTasks().add(task);
        updatePageState(page, latest);
    }

    /**
     * Deletes the page's state list through the DAO. The latest final state has its own removal
     * method.
     */
    @Override
    public void removeStates(AbstractPage page) {
        pageStateDao.removePageStates(page);
    }

    /**
     * Finds the state whose id is one below the published state's id, so published id 5 gives
     * state 4. Returns null for a null published state, for an id of 1, or when that predecessor
     * is missing.
     */
    @Override
    public PageState getPreviousStateToFinalState(AbstractPage content, PageState publishedState) {
        PageState previousState = null;
        if (publishedState != null) {
            int publishedStateId = publishedState.getId();
            List<PageState> states = getPageStates(content);
            if (states != null && !states.isEmpty()) {
                previousState = states.stream().filter(state -> state.getId() == (publishedStateId - 1)).findFirst().orElse(null);
            }
        }
        return previousState;
    }
}
