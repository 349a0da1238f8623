package com.brineren.confluence.workflow.mywork.listener;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mywork.event.task.AbstractTaskEvent;
import com.atlassian.mywork.model.Status;
import com.brineren.confluence.adhoc.notification.AdhocNotificationService;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskDueDateUpdatedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskDueDateUpdatedEvent;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.WorkflowUserSettingsManager;
import com.brineren.confluence.workflow.mywork.AdhocInAppNotificationService;
import com.brineren.confluence.workflow.mywork.notification.AdhocNotification;
import com.brineren.confluence.workflow.mywork.notification.task.TaskAssigneeNotification;
import com.brineren.confluence.workflow.mywork.notification.task.TaskCompletedNotification;
import com.brineren.confluence.workflow.mywork.notification.task.TaskDueDateExpiredNotification;
import com.brineren.confluence.workflow.mywork.notification.task.TaskUnassignedNotification;
import com.brineren.confluence.workflow.mywork.notification.task.TaskUpdatedNotification;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.workflow.TaskService;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.event.TaskAssignEvent;
import com.brineren.workflow.event.TaskCompleteEvent;
import com.brineren.workflow.event.TaskDueDateExpiredEvent;
import com.brineren.workflow.event.TaskUpdatedEvent;
import com.brineren.workflow.model.Assignment;
import com.brineren.workflow.model.ContentTask;
import com.brineren.workflow.model.Task;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class TaskMyWorkNotificationListener extends WorkflowsListener {
    protected final AdhocInAppNotificationService adhocInAppNotificationService;
    protected final AdhocNotificationService adhocNotificationService;
    protected final WorkflowUserSettingsManager workflowUserSettingsManager;
    protected final WorkflowPermissionManager workflowPermissionManager;
    protected final UserAccessor userAccessor;
    /**
     * Lists a content object's active tasks in findLinkedTask and completes the matched one in
     * workBoxTaskUpdated.
     */
    protected final TaskService awpTaskService;
    protected final ContentEntityManager contentEntityManager;
    /**
     * Provides the localised due-date-changed text used as the description of the update
     * notification.
     */
    protected final ComalaI18nBean comalaI18nBean;

    public TaskMyWorkNotificationListener(EventPublisher eventPublisher,
                                            AdhocInAppNotificationService adhocInAppNotificationService,
                                            AdhocNotificationService adhocNotificationService,
                                            WorkflowUserSettingsManager workflowUserSettingsManager,
                                            WorkflowPermissionManager workflowPermissionManager,
                                            UserAccessor userAccessor,
                                            TaskService awpTaskService,
                                            @Qualifier("contentEntityManager") ContentEntityManager contentEntityManager,
                                            ComalaI18nBean comalaI18nBean)
    {
        super(eventPublisher);
        this.adhocInAppNotificationService = adhocInAppNotificationService;
        this.adhocNotificationService = adhocNotificationService;
        this.workflowUserSettingsManager = workflowUserSettingsManager;
        this.workflowPermissionManager = workflowPermissionManager;
        this.userAccessor = userAccessor;
        this.awpTaskService = awpTaskService;
        this.contentEntityManager = contentEntityManager;
        this.comalaI18nBean = comalaI18nBean;
    }

    @EventListener
    public void taskAssigned(TaskAssignEvent event)
    {
        Assignment assignment = event.getAssignment();

        // Task assignment notification
        if (StringUtils.isNotBlank(assignment.getAssignee())) {
            AdhocNotification notification = new TaskAssigneeNotification(event);
            adhocInAppNotificationService.sendNotification(notification, Collections.singletonList(assignment.getAssignee()));
        }

        // Task unassignment notification
        List<? extends Assignment> taskAssignments = event.getTask().getAssignments();
        if (taskAssignments.size() > 1) {
            Assignment previousAssignment = taskAssignments.get(taskAssignments.size() - 2);
            // For example, with history [alice, bob] and event assignee bob, alice gets an
            // unassigned notification. Reassigning alice to herself, [alice, alice], sends
            // nothing. If the new assignee is blank, a non-blank previous assignee is still
            // notified.
            if (StringUtils.isNotBlank(previousAssignment.getAssignee()) &&
                    !previousAssignment.getAssignee().equals(assignment.getAssignee())) {
                AdhocNotification unassignmentNotification = new TaskUnassignedNotification(event);
                adhocInAppNotificationService.sendNotification(unassignmentNotification,
                        Collections.singletonList(previousAssignment.getAssignee()));
            }
        }
    }

    @EventListener
    public void taskCompleted(TaskCompleteEvent event)
    {
        // The recipient is the task's last assignment; when the task has none, nothing is sent.
        Assignment assignment = event.getTask().getLastAssignment();
        if (assignment != null) {
            String currentUser = AuthenticatedUserThreadLocal.getUsername();
            // Completing a task assigned to yourself sends no notification.
            if (!currentUser.equals(assignment.getAssignee())) {
                AdhocNotification notification = new TaskCompletedNotification(event);
                adhocInAppNotificationService.sendNotification(notification, Collections.singletonList(assignment.getAssignee()));
            }
        }
    }

    @EventListener
    public void taskExpired(TaskDueDateExpiredEvent event)
    {
        Assignment assignment = event.getTask().getLastAssignment();
        if (assignment != null) {
            AdhocNotification notification = new TaskDueDateExpiredNotification(event);
            // Unlike completion, expiry does not exclude the acting user; the last assignee is
            // always notified when an assignment exists.
            adhocInAppNotificationService.sendNotification(notification, Collections.singletonList(assignment.getAssignee()));
        }
    }

    @EventListener
    public void taskUpdated(TaskUpdatedEvent event)
    {
        // Only page and blog post due-date update events are handled. Tasks with no assignment, or
        // events with no old task to compare against, are ignored.
        if ((event instanceof PageTaskDueDateUpdatedEvent || event instanceof BlogPostTaskDueDateUpdatedEvent)
            && event.getTask().getLastAssignment() != null && event.getOldTask() != null) {
            String currentUser = AuthenticatedUserThreadLocal.getUsername();
            String assignee = event.getTask().getLastAssignment().getAssignee();

            if (!currentUser.equals(assignee)) {
                // The description stays empty unless the due date actually changed, and an empty
                // description suppresses the notification further down.
                String description = "";

                if (!datesMatch(event.getOldTask().getDueDate(), event.getTask().getDueDate())) {
                    // The pattern gives the full weekday and month names, a two-digit day, the
                    // year and 24-hour time, in the JVM's default locale. A new formatter is
                    // created per call, so no SimpleDateFormat instance is shared across threads.
                    SimpleDateFormat format = new SimpleDateFormat("EEEE, MMMM dd yyyy HH:mm");
                    // The old due date is the first message argument and the new due date is the
                    // second.
                    description += comalaI18nBean.getText("brineren.awp.tasks.duedate.changed",
                            new String[]{
                                format.format(event.getOldTask().getDueDate()),
                                    format.format(event.getTask().getDueDate())
                            }
                    );
                }

                if (StringUtils.isNotBlank(description)) {
                    AdhocNotification notification = new TaskUpdatedNotification(event, description);
                    adhocInAppNotificationService.sendNotification(notification, Collections.singletonList(assignee));
                }
            }
        }
    }

    /**
     * Null-safe equality: two nulls match, exactly one null does not, and otherwise Date.equals
     * compares the millisecond values.
     */
    protected boolean datesMatch(Date date1, Date date2) {
        if (date1 == null && date2 == null) {
            return true;
        }
        if (date1 == null || date2 == null) {
            return false;
        }
        return date1.equals(date2);
    }

    /**
     * This will listen for updates to tasks created in the WorkBox, and will mark the linked AWPPage task as Completed
     */
    @EventListener
    public void workBoxTaskUpdated(com.atlassian.mywork.event.task.TaskUpdatedEvent taskEvent)
    {
        // Task events from other applications in My Work are ignored.
        if (isWorkflowTask(taskEvent)) {
            // The content is loaded by the numeric id taken from the start of the My Work task's
            // global id.
            ContentEntityObject ceo = contentEntityManager.getById(getLinkedAwpPageId(taskEvent));
            // Get linked AWPTask and check if same
            Task linkedAwpTask = findLinkedTask(ceo, taskEvent);
            if (linkedAwpTask != null && taskEvent.getStatus().equals(Status.DONE)
                    && taskEvent.getOldStatus().equals(Status.TODO)) {
                // Complete the linked task if it isn't completed yet
                try {
                    // An already completed workflow task is not completed a second time.
                    if (!linkedAwpTask.isCompleted()) {
                        awpTaskService.completeTask(ceo, linkedAwpTask.getActivityId(), "");
                    }
                } catch (WorkflowException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Scans the content's active tasks for one whose name equals the My Work task's old title and
     * whose current assignee is the acting user, and returns the first match or null. Matching on
     * the old title still finds the task when the same update also renamed it.
     */
    protected Task findLinkedTask(ContentEntityObject ceo, com.atlassian.mywork.event.task.TaskUpdatedEvent event) {
        List<ContentTask> pageTasks = awpTaskService.getActiveTasks(ceo);
        for (ContentTask contentTask : pageTasks) {
            if (contentTask.getTask().getName().equals(event.getOldTask().getTitle())) {
                // Related to the event, check assignment
                Assignment currentAssignment = contentTask.getTask().getCurrentAssignment();
                // Only the acting user's own assignment counts, so completing a My Work task never
                // completes a workflow task assigned to someone else.
                if (currentAssignment != null && currentAssignment.getAssignee().equals(AuthenticatedUserThreadLocal.getUsername())) {
                    return contentTask.getTask();
                }
            }
        }
        return null;
    }

    protected boolean isWorkflowTask(AbstractTaskEvent taskEvent) {
        String application = taskEvent.getTask().getApplication();
        // The application must equal this fixed key exactly; a blank application is rejected
        // first.
        return StringUtils.isNotBlank(application) && application.equals("com.brineren.confluence.workflow.mywork");
    }

    /**
     * Parses the text before the first "-" of the global id as the content id. For example,
     * "12345-7" gives 12345, an id with no "-" is parsed whole, and a non-numeric prefix returns
     * null.
     */
    protected Long getLinkedAwpPageId(AbstractTaskEvent taskEvent) {
        String [] splitId = taskEvent.getTask().getGlobalId().split("-");
        String pageIdString = splitId[0];
        Long pageId = null;
        try {
            pageId = Long.parseLong(pageIdString);
        } catch (NumberFormatException e) {}
        return pageId;
    }
}
