/*
 * Creates, edits, removes, completes, assigns and lists tasks on Confluence pages, as the exported
 * implementation of the workflow TaskService. Each changing operation builds an anonymous
 * WorkflowCommand for the content, and its result is whatever that command's doCommand returns
 * from execute(). doCommand receives the page, the acting user, the page workflows and the page
 * state. Tasks are found by numeric id in that state's task list and changes are stored through
 * PageTaskManager. After most changes, and for every listed task, the task's canComplete flag is
 * worked out again for the user in AuthenticatedUserThreadLocal, so callers get that flag with the
 * returned tasks.
 */
package com.brineren.confluence.ipc.api;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.persistence.AnyTypeDao;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.User;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.adhoctasks.TaskPermissionException;
import com.brineren.confluence.assignment.AssignmentManager;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.StateManager;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.PageTaskManager;
import com.brineren.confluence.tasks.model.PageContentTask;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.tasks.model.TaskType;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowUserException;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflow.user.WorkflowAuthenticatedUserThreadLocal;
import com.brineren.workflow.StateService;
import com.brineren.workflow.TaskService;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.ContentTask;
import com.brineren.workflow.model.Task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component and exported through the Atlassian spring scanner, so other
 * plugins can get this TaskService.
 */
@Component
@ExportAsService
public class DefaultTaskService extends AbstractAdhocService implements TaskService {

    private static final Logger log = LoggerFactory.getLogger(DefaultTaskService.class);
    protected final PageTaskManager pageTaskManager;
    protected final AssignmentManager assignmentManager;
    protected final StateAccessor stateAccessor;
    protected final AnyTypeDao anyTypeDao;
    protected final AdhocWorkflowManager adhocWorkflowManager;
    protected final StateService stateService;
    protected final WorkflowConfigurationManager workflowConfigurationManager;
    protected final WorkflowPermissionManager workflowPermissionManager;
	protected final PermissionManager permissionManager;

    public DefaultTaskService(@ComponentImport UserAccessor userAccessor,
                       WorkflowAccessor workflowAccessor,
                       StateManager stateManager, PageTaskManager pageTaskManager,
                       AssignmentManager assignmentManager,
                       StateAccessor stateAccessor,
                       @ComponentImport AnyTypeDao anyTypeDao,
                       AdhocWorkflowManager adhocWorkflowManager,
                       StateService stateService,
                       WorkflowConfigurationManager workflowConfigurationManager,
                       WorkflowPermissionManager workflowPermissionManager,
					   @ComponentImport PermissionManager permissionManager) {
        super(userAccessor, workflowAccessor, stateManager);
        this.pageTaskManager = pageTaskManager;
        this.assignmentManager = assignmentManager;
        this.stateAccessor  = stateAccessor;
        this.anyTypeDao = anyTypeDao;
        this.adhocWorkflowManager = adhocWorkflowManager;
        this.stateService = stateService;
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.workflowPermissionManager = workflowPermissionManager;
		this.permissionManager = permissionManager;
    }

    /**
     * Same as the five-argument form with no due date.
     */
    @Override
    public Task createTask(final ContentEntityObject content, final String taskName, final String assignee,
                           final String comment) throws WorkflowException {
    	return createTask(content, taskName, assignee, comment, null);
    }

	/**
	 * Returns null in two cases: page approvals are disallowed for a page that has no workflow
	 * yet, or the page's current state is not taskable. Otherwise it returns the new task, or
	 * throws WorkflowUserException for an invalid task name.
	 */
	@Override
	public Task createTask(final ContentEntityObject content, final String taskName, final String assignee,
						   final String comment, final Date dueDate) throws WorkflowException {
		// Content that is not an AbstractPage fails here with a ClassCastException. Taking the
		// latest version attaches the task to the current page and not to an older revision.
		AbstractPage page = (AbstractPage) content;
		page = page.getLatestVersion();
		Workflow workflow = adhocWorkflowManager.getPageWorkflow(page);
		if (workflow == null && !workflowAccessor.hasWorkflowsOrApprovals(page)) {
			//not allowing page approvals for this page
			if (!workflowConfigurationManager.getConfiguration().isPageApprovalsAllowed(page)) {
				return null;
			}
			// A page with no ad hoc workflow and no workflows or approvals gets a default ad hoc
			// workflow with its states hidden, so the state check below has a state to read.
			workflow = adhocWorkflowManager.createDefaultTaskAdhocWorkflow();
			workflow.setHideStates(true);
			adhocWorkflowManager.savePageWorkflow(page, workflow, true);
		}

		// tasks can only be added when the current state allows them
		if (!stateService.getCurrentState(page).isTaskable()) {
			return null;
		}

		return (Task) new WorkflowCommand(page) {
			@Override
			public Object doCommand(AbstractPage page, ConfluenceUser user, PageWorkflows pageWorkflows, PageState state)
					throws WorkflowException {
				//check for the task name
				if (!com.brineren.confluence.tasks.model.Task.isValidTaskName(taskName)) {
					throw new WorkflowUserException("brineren.awp.designer.error.task.name.invalid", taskName);
				}
				//create the task
				final Date creationDate = new Date();
				// The acting user becomes the performer. The one creationDate anchors the later
				// timestamps: for a creation at 1000 ms, the assignment is dated 1001 and the
				// due-date record 1002.
				final PageTask task = new PageTask(user.getName(), taskName, TaskType.DEFAULT, creationDate);
				//check for the assigned user
				if (StringUtils.isNotBlank(assignee)) {
					// If assignmentManager rejects the assignee with WorkflowUserException, the
					// task is still created, only without an assignee.
					try {
						final Assignment assignment = assignmentManager.createAssignment(assignee, null, null, comment);
						assignment.setDate(new Date(creationDate.getTime() + 1));
						task.assign(assignment);
					} catch (WorkflowUserException ex) {
						//ignore this, no assignee
					}
				}
				task.setComment(comment);
				if (dueDate != null) {
					// offset by 2 ms so the record does not share the creation or assignment date
					task.setCurrentDueDate(new DueDateRecord(dueDate, AuthenticatedUserThreadLocal.getUsername(), new Date(creationDate.getTime() + 2)));
				}
				// The task is added to the page state before canComplete is worked out. Only ad
				// hoc workflows also record it under the current state's name.
				pageTaskManager.addPageTask(page, state, task);
				setCanComplete(page, task);
				if (pageWorkflows.isAdhoc()) {
					adhocWorkflowManager.addTask(page, state.getName(), task);
				}
				return task;
			}
		}.execute();
	}

    /**
     * Only a space or application admin, the task's performer or its assignee may edit. Name and
     * comment are overwritten with the given values even when they are null, and the due date
     * follows the rules in setTaskDueDate.
     */
    @Override
    public Task editTask(final ContentEntityObject content, final String taskId, final String newTaskName,
						 final String newComment, final Date dueDate) throws WorkflowException {
		return (Task) new WorkflowCommand(content) {
			@Override
			public Object doCommand(final AbstractPage page, ConfluenceUser user, PageWorkflows pageWorkflows, PageState state)
					throws WorkflowException {
				final PageTask task = getTask(state, taskId);
				if (!canPerformAction(user, page, task)) {
					throw new TaskPermissionException("User has not permission to edit the task");
				}
				// The snapshot must be taken before the setters below, or updateTask would get an
				// old task that already has the new values.
				PageTask oldTask = copyTask(task);
				task.setName(newTaskName);
				task.setComment(newComment);
				setTaskDueDate(task, dueDate);
				pageTaskManager.updateTask(page, state, task, oldTask, user.getName());
				setCanComplete(page, task);
				return task;
			}
		}.execute();
    }

    /**
     * Uses the same admin, performer or assignee check as editTask before passing the task and
     * comment to PageTaskManager.
     */
    @Override
    public void removeTask(final ContentEntityObject content, final String taskId, final String comment)
			throws WorkflowException {
		new WorkflowCommand(content) {
			@Override
			public Object doCommand(AbstractPage page, ConfluenceUser user, PageWorkflows pageWorkflows, PageState state)
					throws WorkflowException {
				final PageTask task = getTask(state, taskId);
				if (!canPerformAction(user, page, task)) {
					throw new TaskPermissionException("User has not permission to remove the task");
				}
				pageTaskManager.removeTask(page, task, comment);
				return task;
			}
		}.execute();
    }

	/**
	 * Same as the three-argument form with a null comment.
	 */
	@Override
	public void removeTask(ContentEntityObject content, String taskId) throws WorkflowException {
		removeTask(content, taskId, null);
	}

    /**
     * When the command gets no user, it falls back to WorkflowAuthenticatedUserThreadLocal and
     * skips the permission check. A known user must pass canCompleteTask. The completion records
     * the user name, or null if there is still no user, the current time, the outcome and the
     * comment.
     */
    @Override
    @Deprecated
    public Task completeTask(final ContentEntityObject content, final String taskId, final String outcome,
                             final String comment) throws WorkflowException {
		return (Task) new WorkflowCommand(content) {
			@Override
			public Object doCommand(AbstractPage page, ConfluenceUser user, PageWorkflows pageWorkflows, PageState state)
					throws WorkflowException {
				final PageTask task = getTask(state, taskId);
				if (user == null) {
					user = WorkflowAuthenticatedUserThreadLocal.get();
				} else {
					// a known user must be allowed to complete the task
					if (!canCompleteTask(page, taskId)) {
						throw new TaskPermissionException("User has not permission to complete the task");
					}
				}
				pageTaskManager.completeTask(page, user, state, task,
						new TaskCompletion(user != null ? user.getName() : null, new Date(),
								outcome, comment));
				return task;
			}
		}.execute();
    }

	/**
	 * Completes the task with the fixed outcome "completed".
	 */
	@Override
	public Task completeTask(ContentEntityObject content, String taskId, String comment) throws WorkflowException {
		return completeTask(content, taskId, "completed", comment);
	}

	/**
	 * Same as the five-argument form with no due date.
	 */
	@Override
    public Task assignTask(ContentEntityObject content, String taskId, String assignee, String comment)
			throws WorkflowException {
    	return assignTask(content, taskId, assignee, comment, null);
    }

	/**
	 * A WorkflowUserException from createAssignment propagates here, unlike in createTask. A null
	 * due date leaves the existing due date as it is, whereas editTask clears it in that case.
	 */
	@Override
	public Task assignTask(ContentEntityObject content, final String taskId, final String assignee,
						   final String comment, final Date dueDate) throws WorkflowException {
		return (Task) new WorkflowCommand(content) {
			@Override
			public Object doCommand(AbstractPage page, ConfluenceUser user, PageWorkflows pageWorkflows, PageState state)
					throws WorkflowException {
				PageTask task = getTask(state, taskId);
				//create the new assignment
				final Assignment assignment = assignmentManager.createAssignment(assignee, null, null, comment);
				if (dueDate != null) {
					setTaskDueDate(task, dueDate);
				}
				task.assign(assignment);
				pageTaskManager.assignTask(page, state, task, assignment);
				setCanComplete(page, task);
				return task;
			}
		}.execute();
	}

	/**
	 * Passing both flags returns active and completed tasks.
	 */
	@Override
    public List<ContentTask> getTasks(final ContentEntityObject ceo) {
        return getStateTasks(ceo, true, true);
    }

    @Override
    public List<ContentTask> getActiveTasks(final ContentEntityObject ceo) {
        return getStateTasks(ceo, true, false);
    }

    @Override
    public List<ContentTask> getCompletedTasks(final ContentEntityObject ceo) {
        return getStateTasks(ceo, false, true);
    }

    /**
     * Any exception while parsing or looking up the task is swallowed, so a non-numeric id such as
     * "abc" and an unknown id such as "7" both end in the same "Invalid task Id"
     * WorkflowException.
     */
    private PageTask getTask(final PageState state, final String taskId)
            throws WorkflowException {
        try {
			int id = Integer.parseInt(taskId);
            PageTask task = state.getPageTasks().getById(id);
            if (task != null) {
                return task;
            }
        } catch (Exception ignored) { }
        throw new WorkflowException("Invalid task Id " + taskId);

    }

	/**
	 * Content that is not a page, or a page with no latest state, yields an empty list. Each task
	 * that is kept has its canComplete flag worked out again before it is wrapped with its
	 * content. With both flags false nothing passes the filter.
	 */
	private List<ContentTask> getStateTasks(final ContentEntityObject ceo, boolean includeActive, boolean includeCompleted) {
		final List<ContentTask> tasks = new ArrayList<>();
		if (ceo instanceof AbstractPage) {
			final PageState pageState = stateAccessor.getLatestState((AbstractPage) ceo);
			if (pageState != null) {
				for (PageTask task : pageState.getPageTasks().get()) {
					//adds only the tasks requested
					if ((includeCompleted && task.isCompleted()) || (includeActive && !task.isCompleted())) {
						setCanComplete((AbstractPage) ceo, task);
						tasks.add(new PageContentTask(ceo, task));
					}
				}
			}
		}
		return tasks;
	}

    /**
     * Combines the current thread's user, whether that user can view drafts of the page, and the
     * page workflows' strict-tasks setting. It does not use the user passed into the command.
     */
    private void setCanComplete(final AbstractPage page, final PageTask task) {
        task.setCanComplete(pageTaskManager.canComplete(task, AuthenticatedUserThreadLocal.get(),
                workflowPermissionManager.canViewDrafts(page, AuthenticatedUserThreadLocal.get()),
                isWorkflowStrictTasks(page)));
    }

    /**
     * Gives false for content that is not a page or for a page without workflows.
     */
    private boolean isWorkflowStrictTasks(final ContentEntityObject ceo) {
        if (ceo instanceof AbstractPage) {
            PageWorkflows workflows = workflowAccessor.getPageWorkflows((AbstractPage) ceo);
            if (workflows != null) {
                return workflows.isStrictTasks();
            }
        }
        return false;
    }

	/**
	 * Allows application or space admins, the task's performer and its current assignee. The user
	 * must be non-null because getName is called on it.
	 */
	private boolean canPerformAction(final ConfluenceUser user, final AbstractPage content, final PageTask task) {
		return canAdminWorkflow(content, user) || user.getName().equals(task.getPerformer())
				|| user.getName().equals(task.getAssignee());
	}

	/**
	 * A page without a space can only pass through the application-level admin permission.
	 */
	private boolean canAdminWorkflow(final AbstractPage page, final User user) {
		return (permissionManager.hasPermission(user, Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION))
				|| (page.getSpace() != null && permissionManager.hasPermission(user, Permission.ADMINISTER, page.getSpace()));
	}

	/**
	 * Builds the whole task list again through getTasks, which works out canComplete for every
	 * task, then matches each activity id against taskId. The last match wins. If no task matches,
	 * it returns true and completion goes ahead.
	 */
	private boolean canCompleteTask(AbstractPage page, final String taskId) {
		final List<ContentTask> contentTasks = getTasks(page);
		Task taskToComplete = null;
		for (ContentTask contentTask : contentTasks) {
			if (contentTask.getTask().getActivityId().equals(taskId))
				taskToComplete = contentTask.getTask();
		}
		if (taskToComplete != null)
			return taskToComplete.canComplete();
		else {
			return true;
		}
	}

	/**
	 * Decides by the two due dates: a new date with no current one is simply set; a different date
	 * moves the current record into history first, so current 5000 ms and new 6000 ms leaves 5000
	 * in history; an equal date changes nothing. A null date with a current record stores that
	 * record in history and sets a record with a null date. Each new record holds the current user
	 * and time.
	 */
	private void setTaskDueDate(final PageTask task, final Date newDueDate) {
		if (newDueDate != null) {
			if (task.getCurrentDueDate() == null || task.getCurrentDueDate().getDueDate() == null) {
				//no previous due date
				task.setCurrentDueDate(new DueDateRecord(newDueDate, AuthenticatedUserThreadLocal.getUsername(), new Date()));
			} else if (task.getCurrentDueDate().getDueDate().getTime() != newDueDate.getTime()) {
				//previous due date, update it
				DueDateRecord currentDueDate = task.getCurrentDueDate();
				task.addDueDateHistory(currentDueDate);
				task.setCurrentDueDate(new DueDateRecord(newDueDate, AuthenticatedUserThreadLocal.getUsername(), new Date()));
			}
		} else if (task.getCurrentDueDate() != null) {
			//clearing the due date
			task.addDueDateHistory(task.getCurrentDueDate());
			task.setCurrentDueDate(new DueDateRecord(null, AuthenticatedUserThreadLocal.getUsername(), new Date()));
		}
	}

	/**
	 * Snapshot for editTask: performer, name, type, date and comment, plus due-date history,
	 * assignments and the current due-date record, all read from the task before it is changed.
	 */
	private PageTask copyTask(final PageTask task) {
		final PageTask oldTask = new PageTask(task.getPerformer(), task.getName(), task.getType(), task.getDate(),
				task.getComment());
		oldTask.setDueDateHistory(task.getDueDateHistory());
		oldTask.setAssignments(task.getAssignments());
		oldTask.setCurrentDueDate(task.getCurrentDueDate());
		return oldTask;
	}
}
