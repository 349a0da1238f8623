/*
 * Drives a page or blog post's workflow state changes and publishes the matching events. setState
 * builds the new PageState, attaches the assignment and any due-date record, and stores the state
 * name as a page value. It then persists the change through StateAccessor, reindexes the page, and
 * only after that calls publishEvents. publishEvents compares the old and new states to choose
 * reason, transition, assignment, tasks-cleared, task-completion and task-creation events. Task
 * addition and removal also go through the accessor and reindex before publishing. Four
 * collaborators are fetched from the Spring context in afterPropertiesSet, so they must be set
 * before any state call.
 */
package com.brineren.confluence.states;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.ipc.ValueAccessor;
import com.brineren.confluence.readack.model.ReadAck;
import com.brineren.confluence.readack.service.ReadAckConfigManager;
import com.brineren.confluence.states.event.StateExpiryUpdatedEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostAssignEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostStateClosedEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostStateInitEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostStateSelectEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostStateTransitionEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostStateTransitionOverrideEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostUnassignEvent;
import com.brineren.confluence.states.event.page.PageAssignEvent;
import com.brineren.confluence.states.event.page.PageStateClosedEvent;
import com.brineren.confluence.states.event.page.PageStateInitEvent;
import com.brineren.confluence.states.event.page.PageStateSelectEvent;
import com.brineren.confluence.states.event.page.PageStateTransitionEvent;
import com.brineren.confluence.states.event.page.PageStateTransitionOverrideEvent;
import com.brineren.confluence.states.event.page.PageUnassignEvent;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.PageStateTimer;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StateChangeReason;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.states.model.Timer;
import com.brineren.confluence.tasks.PageTaskManager;
import com.brineren.confluence.tasks.event.TasksClearedEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskAssignEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskCreateEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskDeletedEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskDueDateCreatedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskAssignEvent;
import com.brineren.confluence.tasks.event.page.PageTaskCreateEvent;
import com.brineren.confluence.tasks.event.page.PageTaskDeletedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskDueDateCreatedEvent;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.tasks.model.StateTasksMode;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.ParameterResolver;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflow.user.WorkflowAuthenticatedUserThreadLocal;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class DefaultStateManager implements StateManager, ApplicationContextAware, InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(DefaultStateManager.class);
    private ApplicationContext applicationContext;
    private final EventPublisher eventPublisher;
    private final ConfluenceIndexer indexer;
    private final ValueAccessor workflowValueAccessor;
    private final WorkflowConfigurationManager workflowConfigurationManager;
    private final ParameterResolver parameterResolver;
    private final UserAccessor userAccessor;
    private final DarkFeatureManager darkFeatureManager;
    private PageTaskManager pageTaskManager;
    private StateAccessor stateAccessor;
    private InternalWorkflowParameterManager workflowParameterManager;
    private ReadAckConfigManager readAckConfigManager;

    private final AttachmentManager attachmentManager;

    private final WorkflowUserAccessor workflowUserAccessor;

    private final WorkflowAccessor workflowAccessor;

    private final ComalaI18nBean comalaI18nBean;

    /**
     * Only these collaborators arrive through the constructor; StateAccessor, PageTaskManager, the
     * parameter manager and the read-ack manager stay null until afterPropertiesSet runs.
     */
    public DefaultStateManager(@ComponentImport EventPublisher eventPublisher,
                               @ComponentImport ConfluenceIndexer indexer, ValueAccessor workflowValueAccessor,
                               WorkflowConfigurationManager workflowConfigurationManager, ParameterResolver parameterResolver,
                               @ComponentImport UserAccessor userAccessor,
                               @ComponentImport AttachmentManager attachmentManager,
                               @ComponentImport DarkFeatureManager darkFeatureManager,
                               WorkflowUserAccessor workflowUserAccessor, WorkflowAccessor workflowAccessor, ComalaI18nBean comalaI18nBean) {
        this.eventPublisher = eventPublisher;
        this.indexer = indexer;
        this.workflowValueAccessor = workflowValueAccessor;
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.parameterResolver = parameterResolver;
        this.userAccessor = userAccessor;
        this.attachmentManager = attachmentManager;
        this.darkFeatureManager = darkFeatureManager;
        this.workflowUserAccessor=workflowUserAccessor;
        this.workflowAccessor = workflowAccessor;
        this.comalaI18nBean = comalaI18nBean;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // These beans are looked up from the context after construction rather than injected, so a
        // call to setState or the task methods before this point would reach null fields.
        stateAccessor = applicationContext.getBean(StateAccessor.class);
        pageTaskManager = applicationContext.getBean(PageTaskManager.class);
        workflowParameterManager = applicationContext.getBean(InternalWorkflowParameterManager.class);
        readAckConfigManager = applicationContext.getBean(ReadAckConfigManager.class);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public PageState setState(ValueStore valueStore, State newPageState, boolean keepTasks, ConfluenceUser performer, String comment, Assignment assignment, ReadAck readAck) {
        // Passes a null reason, so publishEvents never picks the override or initialisation events
        // for this overload; a change of state name falls through to the ordinary transition
        // events.
        return setState(valueStore, newPageState, keepTasks, performer, comment, assignment, readAck, null);
    }

    @Override
    public PageState setState(ValueStore valueStore, State newState, boolean keepTasks, ConfluenceUser performer, String comment, Assignment assignment, ReadAck readAck, StateChangeReason reason) {
        // Builds the new state and persists it, then updates the value store and read-ack
        // configuration. The page is reindexed before any event is published. The returned state
        // is the one that was built here, not the one returned by the accessor.
        AbstractPage page = valueStore.getPage();

        // Get new state
        PageState newPageState = new PageState(workflowParameterManager, userAccessor, page, newState, readAck, performer, keepTasks, attachmentManager);
        newPageState.setStateChangeReason(reason);

        newPageState.setComment(comment);
        // Assign user to state
        if (assignment != null) {
            // The assignment is filled in from the new state, so its user and date always match
            // the performer and date of the state it is attached to.
            assignment.setUserName(newPageState.getPerformer());
            assignment.setDate(newPageState.getDate());
            assignment.setComment(comment);
            newPageState.assign(assignment);
        }

        final Timer stateTimerDueDate = newState.getDueDateTimer();
        if (stateTimerDueDate != null) {
            // A due-date record is added only when the target state defines a due-date timer; its
            // presence later makes publishTransitionEvent emit an expiry-updated event.
            final Date expiryDate = stateTimerDueDate.getDueDate(parameterResolver, page);
            // The record's timestamp is set 1000 ms ahead of the current clock; for example, a
            // clock reading of t milliseconds gives t + 1000.
            final Date newDatePlusOneSecond = new Date(new Date().getTime() + 1000);
            final DueDateRecord dueDateRecord = new DueDateRecord(expiryDate, WorkflowAuthenticatedUserThreadLocal.getUsername(), newDatePlusOneSecond);

            newPageState.addDueDateHistory(dueDateRecord);
        }

        // Store the state name as a page value
        workflowValueAccessor.setValue(page, METADATA_STATE_NAME, newPageState.getName());

        // Change state
        final boolean rollOverTasks = workflowConfigurationManager.getStateTasksMode(page.getSpaceKey(), true) == StateTasksMode.MOVE;
        // The state returned by the accessor is used as the previous state in every event
        // decision; a null result means the page had no earlier state.
        PageState oldState = stateAccessor.changeState(page, newPageState, rollOverTasks);

        // Update value store
        valueStore.setPageState(newPageState);

        // Setup read ack config for new state
        if (readAckConfigManager != null && newPageState != null && newPageState.getReadAckPage() != null) {
            readAckConfigManager.setupReadAckConfig(newPageState.getReadAckPage());
        }

        // Reindex the page
        indexer.reIndex(page);

        // Publish
        publishEvents(page, assignment, newPageState, oldState, rollOverTasks);
        return newPageState;
    }

    @Override
    public PageState setExpiryDate(AbstractPage page, Date expiryDate) {
        // Unlike setState, this changes only the expiry date and publishes a single expiry-updated
        // event after reindexing.
        PageState newPageState = stateAccessor.changeExpiryDate(page, expiryDate);

        indexer.reIndex(page);
        eventPublisher.publish(new StateExpiryUpdatedEvent(this, page, newPageState));
        return newPageState;
    }

    /**
     * Requires a non-null change reason. Any reason other than ADMIN_OVERRIDE is published as an
     * init event tagged SPACE_INITIALISE; from publishEvents, the only other reason that reaches
     * here is SPACE_INITIALISE.
     */
    protected void publishPageStateChangeReasonEvents(Page page, PageState oldState, PageState newPageState) {
        if (newPageState.getStateChangeReason().name().equalsIgnoreCase(StateChangeReason.ADMIN_OVERRIDE.name())) {
            eventPublisher.publish(new PageStateTransitionOverrideEvent(this, page, oldState, newPageState, StateChangeReason.ADMIN_OVERRIDE));
        } else {
            eventPublisher.publish(new PageStateInitEvent(this, page, oldState, newPageState, StateChangeReason.SPACE_INITIALISE));
        }
    }

    /**
     * Blog-post counterpart of the page method, with the same rule: ADMIN_OVERRIDE gives an
     * override event and every other reason gives an init event.
     */
    protected void publishBlogPostStateChangeReasonEvents(BlogPost page, PageState oldState, PageState newPageState) {
        if (newPageState.getStateChangeReason().name().equalsIgnoreCase(StateChangeReason.ADMIN_OVERRIDE.name())) {
            eventPublisher.publish(new BlogPostStateTransitionOverrideEvent(this, page, oldState, newPageState, StateChangeReason.ADMIN_OVERRIDE));
        } else {
            eventPublisher.publish(new BlogPostStateInitEvent(this, page, oldState, newPageState, StateChangeReason.SPACE_INITIALISE));
        }
    }

    private void publishStateChangeReasonEvents(AbstractPage page, PageState oldState, PageState newPageState) {
        // Any content that is not a Page is cast to BlogPost, so another AbstractPage subtype
        // would fail the cast here.
        if (page instanceof Page) {
            publishPageStateChangeReasonEvents((Page) page, oldState, newPageState);
        } else {
            publishBlogPostStateChangeReasonEvents((BlogPost) page, oldState, newPageState);
        }
    }

    private void publishTransitionEvent(AbstractPage page, PageState oldState, PageState newState) {
        if (page instanceof Page) {
            eventPublisher.publish(new PageStateTransitionEvent(this, (Page) page, oldState, newState));
            // A closed event for the old state is sent only when a previous state exists, so the
            // first state set on a page produces only the transition event.
            if (oldState != null) {
                eventPublisher.publish(new PageStateClosedEvent(this, (Page) page, oldState, newState));
            }
        } else {
            eventPublisher.publish(new BlogPostStateTransitionEvent(this, (BlogPost) page, oldState, newState));
            if (oldState != null) {
                eventPublisher.publish(new BlogPostStateClosedEvent(this, (BlogPost) page, oldState, newState));
            }
        }
        // The due-date history is non-empty when setState added a record, meaning the new state
        // has a due-date timer, or when the state already carried records.
        if (newState.getDueDateHistory().size() > 0) {
            eventPublisher.publish(new StateExpiryUpdatedEvent(this, page, newState));
        }
    }

    private void publishAssignEvent(AbstractPage page, Assignment assignment, PageState newState, PageState oldState) {
        if (assignment != null) {
            if (page instanceof Page) {
                eventPublisher.publish(new PageAssignEvent(this, (Page) page, newState, assignment));
            } else {
                eventPublisher.publish(new BlogPostAssignEvent(this, (BlogPost) page, newState, assignment));
            }
        } else if (assignment == null && sameStateName(newState, oldState) && oldState.getAssignments() != null) {
            Assignment previousAssignment = oldState.getLastAssignment();
            if (previousAssignment != null) {
                if (page instanceof Page) {
                    eventPublisher.publish(new PageUnassignEvent(this, (Page) page, newState, previousAssignment));
                } else {
                    eventPublisher.publish(new BlogPostUnassignEvent(this, (BlogPost) page, newState, previousAssignment));
                }
            }
        }
    }

    private void publishEvents(AbstractPage page, Assignment assignment, PageState newState, PageState oldState, boolean eventsRolledOver) {

        // Nothing is published when the accessor returns a state equal to the new one.
        if (oldState == null || !oldState.equals(newState)) {
            // Init state event
            if (newState.getStateChangeReason() != null &&
                (newState.getStateChangeReason().name().equalsIgnoreCase(StateChangeReason.ADMIN_OVERRIDE.name()) ||
                 newState.getStateChangeReason().name().equalsIgnoreCase(StateChangeReason.SPACE_INITIALISE.name()))) {
                // Admin override or space initialisation events
                publishStateChangeReasonEvents(page, oldState, newState);
            }

            // Events derived from the state change
            else if (!sameStateName(newState, oldState)) {
                // Changing state
                publishTransitionEvent(page, oldState, newState);
            }

            // Assignment events are published whether or not a reason or transition event was sent
            // above.
            publishAssignEvent(page, assignment, newState, oldState);

            if (tasksHasBeenClearedOnStateChange(newState, oldState)) {
                eventPublisher.publish(new TasksClearedEvent(page));
            }

            /**
             * If the tasks were not rolled over, complete the old state's tasks, unless the new activity listener is disabled.
             */
            if (!eventsRolledOver && oldState != null && !darkFeatureManager.isEnabledForAllUsers(
                "brineren.workflows.newactivity.listener.disabled").orElse(true)) {
                for (final PageTask oldTask : oldState.getTasks()) {
                    try {
                        pageTaskManager.completeTask(page, new ConfluenceUserImpl(workflowUserAccessor.getAddonUser().getName(),
                            workflowUserAccessor.getAddonUser().getFullName(),"support@addon.example"), oldState, oldTask,
                            new TaskCompletion(workflowUserAccessor.getAddonUser().getName(), new Date(), null,
                                comalaI18nBean.getText("com.brineren.activity.report.task.completed.default")));
                    } catch (WorkflowException e) {
                        log.error("Error completing the task when task is closed in transition: " + e.getMessage());
                    }
                }
            }

            // Events derived from the new state
            for (PageTask newTask : newState.getTasks()) {
                // When tasks were moved, a new-state task whose name and assignee match a task in
                // the old state gets no creation event; every other task in the new state gets
                // one.
                if (eventsRolledOver && oldState != null && taskIsInList(oldState.getTasks(), newTask)) {
                    // A task with the same name and assignee in the old state was rolled over.
                    continue;
                }

                publishTaskCreatedEvent(page, newTask, newState);
            }
        }
    }

    private boolean tasksHasBeenClearedOnStateChange(PageState newState, PageState oldState) {
        // True only when the old state had at least one active task and the new state has none;
        // for example, two active tasks before and zero after triggers TasksClearedEvent. With no
        // old state it is false.
        return oldState != null && !oldState.getPageTasks().getActiveTasks().isEmpty() && newState.getPageTasks().getActiveTasks().isEmpty();
    }

    private boolean taskIsInList(List<PageTask> taskList, PageTask taskToCheck) {
        for (PageTask listTask : taskList) {
            if (taskNameAndAssignmentMatch(listTask, taskToCheck)) {
                return true;
            }
        }
        return false;
    }

    private boolean taskNameAndAssignmentMatch(PageTask pageTask1, PageTask pageTask2) {
        // A null assignee is treated as an empty string, so two unassigned tasks with the same
        // name match, while an unassigned task does not match one with an assignee.
        String assignee1 = pageTask1.getAssignee() != null ? pageTask1.getAssignee() : "";
        String assignee2 = pageTask2.getAssignee() != null ? pageTask2.getAssignee() : "";
        return assignee1.equals(assignee2) && pageTask1.getName().equals(pageTask2.getName());
    }

    private void publishTaskCreatedEvent(AbstractPage page, PageTask task, PageState state) {
        if (page instanceof Page) {
            eventPublisher.publish(new PageTaskCreateEvent(this, (Page) page, state, task));
            // The due-date event is sent only for tasks that carry a due date, and it passes null
            // as its last argument.
            if (task.getDueDate() != null) {
                eventPublisher.publish(new PageTaskDueDateCreatedEvent(this, (Page) page, state, task, null));
            }
        } else {
            eventPublisher.publish(new BlogPostTaskCreateEvent(this, (BlogPost) page, state, task));
            if (task.getDueDate() != null) {
                eventPublisher.publish(new BlogPostTaskDueDateCreatedEvent(this, (BlogPost) page, state, task, null));
            }
        }

        // An assignment event follows the creation events only when the task already has a current
        // assignment.
        if (task.getCurrentAssignment() != null) {
            publishTaskAssignment(page, state, task, task.getCurrentAssignment());
        }
    }

    private void publishTaskAssignment(AbstractPage page, PageState state, PageTask task, Assignment assignment) {
        if (page instanceof Page) {
            eventPublisher.publish(new PageTaskAssignEvent(this, (Page) page, state, task, assignment, true));
        } else {
            eventPublisher.publish(new BlogPostTaskAssignEvent(this, (BlogPost) page, state, task, assignment, true));
        }
    }

    private boolean sameStateName(PageState newState, PageState oldState) {
        // Compares the new state's getState() value with the old state's name; false whenever
        // there is no old state.
        return oldState != null && newState.getState().equals(oldState.getName());
    }

    @Override
    public void selectState(AbstractPage page, State state, String comment, Assignment assignment) {
        // Only publishes a select event carrying the comment and assignment; nothing here changes
        // the stored state.
        if (page instanceof Page) {
            eventPublisher.publish(new PageStateSelectEvent(this, (Page) page, state, comment, assignment));
        } else {
            eventPublisher.publish(new BlogPostStateSelectEvent(this, (BlogPost) page, state, comment, assignment));
        }

    }

    @Override
    public Approval getOrCreatePreceedingApproval(State state) {
        // Determine an appropriate approval
        for (State preceedingState : state.getPreceedingStates()) {
            if (state.equals(preceedingState.getApprovedState()) &&
                    preceedingState.getApprovals().size() == 1) {
                return preceedingState.getApprovals().get(0);
            }
        }

        return new Approval(comalaI18nBean.getText("com.brineren.workflow.state.init.dummyapprovalname", new String[]{state.getName()}), true, Collections.emptyList());
    }

    @Override
    public void updateTask(AbstractPage page, PageTask updatedTask) {
        // The page is reindexed, but no event is published for a task update.
        stateAccessor.updateTask(page, updatedTask);

        // Reindex the page
        indexer.reIndex(page);
    }

    @Override
    public void removeTask(AbstractPage page, PageTask task, String deletionComment) {
        PageTask updatedTask = stateAccessor.removeTask(page, task, deletionComment);
        // A null result from the accessor means nothing was removed, so the page is neither
        // reindexed nor announced.
        if (updatedTask != null) {
            // Reindex the page
            indexer.reIndex(page);

            PageState stateForTask = stateAccessor.getLatestState(page);
            // The deletion event carries the latest state, enriched by the page's workflows when
            // the page has any; otherwise the raw stored state is sent.
            PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
            if (pageWorkflows != null) {
                stateForTask = pageWorkflows.getEnrichedPageState(stateForTask);
            }

            publishTaskDeletion(page, stateForTask, updatedTask);
        }
    }

    private void publishTaskDeletion(AbstractPage page, PageState state, PageTask task) {
        if (page instanceof Page) {
            eventPublisher.publish(new PageTaskDeletedEvent(this, (Page) page, state, task));
        } else {
            eventPublisher.publish(new BlogPostTaskDeletedEvent(this, (BlogPost) page, state, task));
        }
    }

    @Override
    public void updateTimer(AbstractPage page, PageStateTimer stateTimer) {
        // Timer changes are stored without reindexing and without events.
        stateAccessor.updateTimer(page, stateTimer);
    }

    @Override
    public void addTask(AbstractPage page, PageTask task) {
        // The task is stored and indexed before the latest state is read, so the creation event
        // carries the state that now contains the task.
        stateAccessor.addTask(page, task);

        // Reindex the page
        indexer.reIndex(page);

        // Get the current state of the page (associated with the newly added task)
        PageState stateForTask = stateAccessor.getLatestState(page);
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        if (pageWorkflows != null) {
            stateForTask = pageWorkflows.getEnrichedPageState(stateForTask);
        }

        // Publish page task create event
        publishTaskCreatedEvent(page, task, stateForTask);
    }

    /**
     * Page-value key that setState writes the new state's name under.
     */
    private static final String METADATA_STATE_NAME = "awpState";
}
