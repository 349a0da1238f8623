/*
 * Turns task lifecycle events on workflow pages (create, assign, complete, due date expired) into
 * TaskNotification messages, each published with a Slack body through
 * WorkflowsNotificationPublisher and emailed through AdhocNotificationService. Each handler builds
 * a base message with createTaskNotification and adds the template keys that choose the wording.
 * It then works out the recipients, gated by per-space switches for assignment and page-watcher
 * notifications. Create and assign send separate messages to assignees and to watchers, while
 * complete and expiry send one message to the recipients combined by
 * getEmailUserForCommonEventEmail. getConfluencePermissionRequired picks the page permission
 * handed to sendEmail with each recipient set.
 */
package com.brineren.confluence.adhoc.notification.listener;

import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.brineren.confluence.adhoc.notification.AdhocNotificationService;
import com.brineren.confluence.adhoc.notification.WorkflowNotificationConfigManager;
import com.brineren.confluence.adhoc.notification.model.Notification;
import com.brineren.confluence.adhoc.notification.model.NotificationType;
import com.brineren.confluence.adhoc.notification.model.TaskNotification;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.tasks.event.TaskCreateEvent;
import com.brineren.confluence.util.FancyDateFormatter;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowsNotificationPublisher;
import com.brineren.confluence.workflowcontainer.model.WorkflowVisibilityInternal;
import com.brineren.workflow.StateService;
import com.brineren.workflow.event.TaskAssignEvent;
import com.brineren.workflow.event.TaskCompleteEvent;
import com.brineren.workflow.event.TaskDueDateExpiredEvent;
import com.brineren.workflow.event.TaskEvent;
import com.brineren.workflow.model.Task;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

import static com.brineren.confluence.adhoc.notification.model.NotificationType.TASK_ASSIGNMENT;
import static com.brineren.confluence.adhoc.notification.model.NotificationType.TASK_PAGEWATCHER;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * <p>
 *  Event listener for adhoc workflow task notifications
 * </p>
 */
@Component
public class TaskNotificationListener extends WorkflowsListener
{
    /**
     * Per-space switches, queried by NotificationType and space key, that decide which recipient
     * groups are notified at all.
     */
    protected final WorkflowNotificationConfigManager workflowNotificationConfigManager;

    protected final AdhocNotificationService adhocNotificationService;

    protected final UserAccessor userAccessor;

    protected final NotificationManager notificationManager;

    protected final WorkflowAccessor workflowAccessor;

    protected final StateService stateService;

    protected final WorkflowConfigurationManager workflowConfigurationManager;

    /**
     * Receives the subject, the Slack body, a comma-joined string of user keys and the page for
     * every message sent here.
     */
    protected final WorkflowsNotificationPublisher workflowsNotificationPublisher;

    public TaskNotificationListener(@ComponentImport EventPublisher eventPublisher, WorkflowNotificationConfigManager workflowNotificationConfigManager, AdhocNotificationService adhocNotificationService,
                                    @ComponentImport UserAccessor userAccessor, @ComponentImport NotificationManager notificationManager,
                                    WorkflowAccessor workflowAccessor,  StateService stateService, WorkflowConfigurationManager workflowConfigurationManager,
                                    WorkflowsNotificationPublisher workflowsNotificationPublisher) {
        // The event publisher goes only to the WorkflowsListener superclass; this class keeps no
        // reference to it.
        super(eventPublisher);
        this.workflowNotificationConfigManager = workflowNotificationConfigManager;
        this.adhocNotificationService = adhocNotificationService;
        this.userAccessor = userAccessor;
        this.notificationManager = notificationManager;
        this.workflowAccessor = workflowAccessor;
        this.stateService = stateService;
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.workflowsNotificationPublisher = workflowsNotificationPublisher;
    }

    @EventListener
    public void taskCreate(TaskCreateEvent event) {
        // The event content is cast to AbstractPage without a check, so every handler expects task
        // events to carry a page or blog post.
        AbstractPage page = (AbstractPage)event.getContent();
        final Permission requiredPermission = getConfluencePermissionRequired(page);
        Assignment assignment = event.getTask().getCurrentAssignment();
        // The current user is read once and handed to getContentWatchers for the watcher message.
        ConfluenceUser modifier = AuthenticatedUserThreadLocal.get();
        ConfluenceUser assignee = null;
        // Shared by both blocks: the assignment message goes to it, and the watcher lookup
        // receives it as the set to keep apart. It stays empty when there is no assignment or the
        // name matches no user.
        Set<ConfluenceUser> assigneesSet =  new HashSet<>();
        if (assignment != null) {
            if (isNotBlank(assignment.getAssignee())) {
                // A name with no matching user leaves assignee null; the assignment message is
                // still built, with an empty assignee name and no recipients.
                assignee = userAccessor.getUserByName(assignment.getAssignee());
            }
            if (assignee != null) assigneesSet.add(assignee);
            // The assignment message is only possible when the task was created with an assignment
            // and the space has TASK_ASSIGNMENT enabled.
            if (workflowNotificationConfigManager.isNotificationEnabled(NotificationType.TASK_ASSIGNMENT, page.getSpaceKey())) {
                // Send assignment notification
                TaskNotification notification = createTaskNotification(event.getTask(), page, "com.brineren.task.notification.create.subject", assignment.getComment());
                notification.addContextProperty("assignee", assignee != null ? assignee.getFullName() : StringUtils.EMPTY);
                // get info can be used for different templates
                if (event.getTask().getDueDate() != null) {
                    notification.addContextProperty("activityDescription", "com.brineren.task.notification.createAndAssignAndDueDate.assignee.description");
                    notification.addContextProperty("slackActivityDescription", "com.brineren.task.notification.slack.createAndAssignAndDueDate.assignee.description");
                } else {
                    notification.addContextProperty("activityDescription", "com.brineren.task.notification.createAndAssign.assignee.description");
                    notification.addContextProperty("slackActivityDescription", "com.brineren.task.notification.slack.createAndAssign.assignee.description");
                }
                // User keys are joined with commas, so two assignees become "key1,key2", and an
                // empty set publishes with an empty recipient string.
                workflowsNotificationPublisher.publish(notification.getSubject(), notification.getBody(Notification.MessageSystem.SLACK),
                        assigneesSet.stream().map(ConfluenceUser::getKey).map(UserKey::getStringValue).collect(Collectors.joining(",")), page);
                adhocNotificationService.sendEmail(notification, assigneesSet,  requiredPermission);
            }
        }
        // Runs whether or not an assignment exists, so a task created without an assignee still
        // reaches watchers.
        if (workflowNotificationConfigManager.isNotificationEnabled(NotificationType.TASK_PAGEWATCHER, page.getSpaceKey())) {
            // Send notifications to page watchers
            // watchers excluding the assignee
            Set<ConfluenceUser> watchers = adhocNotificationService.getContentWatchers(page, modifier, true, assigneesSet, null);
            // The note defaults to the task comment but is replaced by the assignment comment
            // whenever an assignment exists, even if that comment is blank.
            String note = event.getTask().getComment();
            if (assignment != null) {
                note = assignment.getComment();
            }
            TaskNotification notification = createTaskNotification(event.getTask(), page, "com.brineren.task.notification.create.subject", note);
            notification.addContextProperty("assignee", assignee != null ? assignee.getFullName() : StringUtils.EMPTY);
            // Four template variants follow from two choices: whether an assignment exists and
            // whether a due date is set.
            if (assignment != null) {
                // get info can be used for different templates
                if (event.getTask().getDueDate() != null) {
                    notification.addContextProperty("activityDescription", "com.brineren.task.notification.createAndAssignAndDueDate.watcher.description");
                    notification.addContextProperty("slackActivityDescription", "com.brineren.task.notification.slack.createAndAssignAndDueDate.watcher.description");
                } else {
                    notification.addContextProperty("activityDescription", "com.brineren.task.notification.createAndAssign.watcher.description");
                    notification.addContextProperty("slackActivityDescription", "com.brineren.task.notification.slack.createAndAssign.watcher.description");
                }
            } else {
                // get info can be used for different templates
                if (event.getTask().getDueDate() != null) {
                    notification.addContextProperty("activityDescription", "com.brineren.task.notification.createAndDueDate.watcher.description");
                    notification.addContextProperty("slackActivityDescription", "com.brineren.task.notification.slack.createAndDueDate.watcher.description");
                } else {
                    notification.addContextProperty("activityDescription", "com.brineren.task.notification.create.watcher.description");
                    notification.addContextProperty("slackActivityDescription", "com.brineren.task.notification.slack.create.watcher.description");
                }
            }
            workflowsNotificationPublisher.publish(notification.getSubject(), notification.getBody(Notification.MessageSystem.SLACK),
                    watchers.stream().map(ConfluenceUser::getKey).map(UserKey::getStringValue).collect(Collectors.joining(",")), page);
            // The same watcher set drives both the Slack publish above and this email, so both
            // channels reach the same users.
            adhocNotificationService.sendEmail(notification, watchers,  requiredPermission);
        }
    }

    @EventListener
    public void taskAssigned(TaskAssignEvent event) {
        // Assignments made as part of task creation are skipped here because taskCreate already
        // sends the assignment and watcher messages for them.
        if (!event.isAtTaskCreation()) {
            AbstractPage page = (AbstractPage) event.getContent();
            final Permission requiredPermission = getConfluencePermissionRequired(page);
            ConfluenceUser assignee = null;
            // Unlike taskCreate, the assignment is read from the event directly and is not
            // null-checked, so every TaskAssignEvent is expected to carry one.
            if (isNotBlank(event.getAssignment().getAssignee())) {
                assignee = userAccessor.getUserByName(event.getAssignment().getAssignee());
            }
            final Set<ConfluenceUser> assigneesSet = new HashSet<>();
            if (assignee != null) {
                assigneesSet.add(assignee);
            }
            if (workflowNotificationConfigManager.isNotificationEnabled(TASK_ASSIGNMENT, page.getSpaceKey())) {
                // Send assignment notification
                TaskNotification notification = createTaskNotification(event.getTask(), page, "com.brineren.task.notification.assigned.subject", event.getAssignment().getComment());
                notification.addContextProperty("assignee", assignee != null ? assignee.getFullName() : StringUtils.EMPTY);
                // get info can be used for different templates
                if (event.getTask().getDueDate() != null) {
                    notification.addContextProperty("activityDescription", "com.brineren.task.notification.assignedAndDueDate.description");
                    notification.addContextProperty("slackActivityDescription", "com.brineren.task.notification.slack.assignedAndDueDate.description");
                } else {
                    notification.addContextProperty("activityDescription", "com.brineren.task.notification.assigned.description");
                    notification.addContextProperty("slackActivityDescription", "com.brineren.task.notification.slack.assigned.description");
                }
                // Slack publishing is skipped without a resolved assignee, while sendEmail is
                // still called, then with an empty set.
                if (assignee != null) {
                    workflowsNotificationPublisher.publish(notification.getSubject(), notification.getBody(Notification.MessageSystem.SLACK),
                            assignee.getKey().getStringValue(), page);
                }
                adhocNotificationService.sendEmail(notification, assigneesSet, requiredPermission);
            }
            if (workflowNotificationConfigManager.isNotificationEnabled(TASK_PAGEWATCHER, page.getSpaceKey())) {
                // Send assignment notification to page watchers
                ConfluenceUser modifier = AuthenticatedUserThreadLocal.get();
                // The previous assignee is the entry before the last one in the task's assignment
                // list; with three entries that is index 1. With a null list or a single entry no
                // previous assignee is looked up.
                List<? extends com.brineren.workflow.model.Assignment> previousAssignments = event.getTask().getAssignments();
                ConfluenceUser previousAssignee = null;
                if (previousAssignments != null && previousAssignments.size() > 1) {
                    com.brineren.workflow.model.Assignment previousAssignment = previousAssignments.get(previousAssignments.size() - 2);
                    if (isNotBlank(previousAssignment.getAssignee())) {
                        previousAssignee = userAccessor.getUserByName(previousAssignment.getAssignee());
                    }
                }
                // The previous assignee goes in as the last argument; when none was found the
                // singleton set holds null.
                Set<ConfluenceUser> watchers = adhocNotificationService.getContentWatchers(page, modifier, true, assigneesSet, Collections.singleton(previousAssignee));
                // Watchers get their own subject key, different from the one the assignee
                // receives.
                TaskNotification notification = createTaskNotification(event.getTask(), page, "com.brineren.task.notification.assigned.watcher.subject", event.getAssignment().getComment());
                notification.addContextProperty("assignee", assignee != null ? assignee.getFullName() : StringUtils.EMPTY);
                // get info can be used for different templates
                if (event.getTask().getDueDate() != null) {
                    notification.addContextProperty("activityDescription", "com.brineren.task.notification.assignedAndDueDate.watcher.description");
                    notification.addContextProperty("slackActivityDescription", "com.brineren.task.notification.slack.assignedAndDueDate.watcher.description");
                } else {
                    notification.addContextProperty("activityDescription", "com.brineren.task.notification.assigned.watcher.description");
                    notification.addContextProperty("slackActivityDescription", "com.brineren.task.notification.slack.assigned.watcher.description");
                }
                workflowsNotificationPublisher.publish(notification.getSubject(), notification.getBody(Notification.MessageSystem.SLACK),
                        watchers.stream().map(ConfluenceUser::getKey).map(UserKey::getStringValue).collect(Collectors.joining(",")), page);
                adhocNotificationService.sendEmail(notification, watchers, requiredPermission);
            }
        }
    }

    @EventListener
    public void taskCompleted(TaskCompleteEvent event) {
        // The user completing the task is taken from the thread local and shown as "completer";
        // without a logged-in user the name is empty.
        ConfluenceUser modifier = AuthenticatedUserThreadLocal.get();
        AbstractPage page = (AbstractPage)event.getContent();
        final Permission requiredPermission = getConfluencePermissionRequired(page);
        // Built before any switch is checked, so the message is created even when both switches
        // are off and the recipient set ends up empty.
        TaskNotification notification = createTaskNotification(event.getTask(), page, "com.brineren.task.notification.complete.watcher.subject", event.getCompletion().getComment());
        notification.addContextProperty("completer", modifier != null ? modifier.getFullName() : StringUtils.EMPTY);
        notification.addContextProperty("activityDescription", "com.brineren.task.notification.complete.watcher.description");
        notification.addContextProperty("slackActivityDescription", "com.brineren.task.notification.slack.complete.watcher.description");

        // The current user is passed on so the watcher lookup receives it as modifier.
        Set<ConfluenceUser> emailUsers = getEmailUserForCommonEventEmail(page, event, modifier);

        workflowsNotificationPublisher.publish(notification.getSubject(), notification.getBody(Notification.MessageSystem.SLACK),
                emailUsers.stream().map(ConfluenceUser::getKey).map(UserKey::getStringValue).collect(Collectors.joining(",")), page);
        adhocNotificationService.sendEmail(notification, emailUsers,  requiredPermission);
    }

    @EventListener
    public void taskExpired(TaskDueDateExpiredEvent event) {
        AbstractPage page = (AbstractPage) event.getContent();
        final Permission requiredPermission = getConfluencePermissionRequired(page);
        // A null task comment becomes an empty string; createTaskNotification turns any blank note
        // into an empty assignmentNoteHtml.
        String message = event.getTask().getComment() != null ? event.getTask().getComment() : "";
        TaskNotification notification = createTaskNotification(event.getTask(), page, "com.brineren.task.notification.expired.watcher.subject", message);
        notification.addContextProperty("activityDescription", "com.brineren.task.notification.expired.watcher.description");
        notification.addContextProperty("slackActivityDescription", "com.brineren.task.notification.slack.expired.watcher.description");

        // Passes null as the modifier, so no current user is handed to the watcher lookup for
        // expiry messages.
        Set<ConfluenceUser> emailUsers = getEmailUserForCommonEventEmail(page, event, null);

        workflowsNotificationPublisher.publish(notification.getSubject(), notification.getBody(Notification.MessageSystem.SLACK),
                emailUsers.stream().map(ConfluenceUser::getKey).map(UserKey::getStringValue).collect(Collectors.joining(",")), page);
        adhocNotificationService.sendEmail(notification, emailUsers, requiredPermission);
    }

    /**
     * Merges the last assignee (when TASK_ASSIGNMENT is enabled) and the page watchers (when
     * TASK_PAGEWATCHER is enabled) into one set. The HashSet keeps an assignee who also watches
     * the page from appearing twice. With both switches off it returns an empty set, and callers
     * still publish and email with it.
     */
    protected Set<ConfluenceUser> getEmailUserForCommonEventEmail(AbstractPage page, TaskEvent event, ConfluenceUser modifier) {
        Set<ConfluenceUser> emailUsers = new HashSet<>();
        if (workflowNotificationConfigManager.isNotificationEnabled(NotificationType.TASK_ASSIGNMENT, page.getSpaceKey())) {
            // Include the last assignee
            com.brineren.workflow.model.Assignment assignment = event.getTask().getLastAssignment();
            if ( assignment != null && isNotBlank(assignment.getAssignee())) {
                // An assignee name with no matching user is dropped silently, leaving only
                // watchers, if any.
                ConfluenceUser assignee = userAccessor.getUserByName(assignment.getAssignee());
                if (assignee != null) {
                    emailUsers.add(assignee);
                }
            }
        }
        // Watchers are added with no exclusion set, since the assignee is already in the same
        // HashSet and cannot be duplicated.
        if (workflowNotificationConfigManager.isNotificationEnabled(NotificationType.TASK_PAGEWATCHER, page.getSpaceKey())) {
            // Include page watchers
            emailUsers.addAll(adhocNotificationService.getContentWatchers(page, modifier, true, null, null));
        }
        return emailUsers;
    }

    /**
     * Builds the fields common to every task message: the subject key, the page id as entity id,
     * the task name, the escaped note, the task's activity id and, when present, the formatted due
     * date. Callers add their own activity description keys and the assignee or completer
     * afterwards.
     */
    protected TaskNotification createTaskNotification(final Task task, final AbstractPage page, final String subjectI18n, final String note) {
        TaskNotification notification = new TaskNotification(subjectI18n);
        notification.setEntityId(page.getId());
        notification.addContextProperty("taskName", task.getName());
        // The note is HTML-escaped so markup in it shows as text; a note of "<b>x</b>" is stored
        // as "&lt;b&gt;x&lt;/b&gt;". Blank or null notes become an empty string.
        notification.addContextProperty("assignmentNoteHtml", isNotBlank(note) ? HtmlUtils.htmlEscape(note) : StringUtils.EMPTY);
        notification.addContextProperty("taskId", task.getActivityId());
        // dueDate is only added when the task has one, so templates must handle its absence; the
        // false flag is passed as is to the date formatter.
        if (task.getDueDate() != null) {
            notification.addContextProperty("dueDate", FancyDateFormatter.decorateDateTimePretty(task.getDueDate(), false));
        }
        return notification;
    }

    /**
     * Returns EDIT only when all of these hold: the page has workflow data, that workflow requires
     * final approval, the page's current state is not published, and the space's history
     * visibility is CONTRIBUTORS. Any other case, including null workflow data, returns VIEW.
     */
    protected Permission getConfluencePermissionRequired(AbstractPage page) {
        PageWorkflows pageWorkflows  = workflowAccessor.getPageWorkflows(page);
        // The checks short-circuit in order, so the current state is only fetched for pages whose
        // workflow requires final approval.
        if (pageWorkflows != null && pageWorkflows.isRequiresFinalApproval()
                && !stateService.getCurrentState(page).isPublished()) {
            WorkflowVisibilityInternal visibility = workflowConfigurationManager.getHistoryVisibility(page.getSpaceKey());
            // A published page, or history visible beyond contributors, falls through to VIEW even
            // under final approval.
            if (WorkflowVisibilityInternal.CONTRIBUTORS == visibility) return Permission.EDIT;
        }
        return Permission.VIEW;
    }
}
