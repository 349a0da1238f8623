/*
 * REST resource under /tasks that lists, counts, creates, completes, assigns, edits and removes a
 * page's tasks, and lists the users involved in its workflow. Each endpoint builds an anonymous
 * WorkflowCommand, runs it with the page id from the path, and its doInCommand receives the
 * matching page. Endpoints that change tasks use TaskCommand, which turns a WorkflowException into
 * a logged error and the current task list. After a successful change they reply with the page
 * status carrying the converted task list. makeTask converts each ContentTask into the REST model,
 * with assignee, caption, allowed actions and due dates.
 */
package com.brineren.confluence.adhoctasks.rest;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoctasks.TaskPermissionException;
import com.brineren.confluence.adhoctasks.rest.model.TaskRequest;
import com.brineren.confluence.adhoctasks.rest.model.Tasks;
import com.brineren.confluence.adhocworkflows.rest.AbstractAdhocResources;
import com.brineren.confluence.adhocworkflows.rest.AbstractRestResources;
import com.brineren.confluence.adhocworkflows.rest.model.Users;
import com.brineren.confluence.adhocworkflows.rest.permissions.ViewWorkflowPermissionRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.users.UserSearchManager;
import com.brineren.confluence.util.FancyDateFormatter;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.workflow.TaskService;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.WorkflowHandler;
import com.brineren.workflow.model.Assignment;
import com.brineren.workflow.model.ContentTask;
import com.brineren.workflow.model.PageStatus;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@WorkflowsAppRequired
@Path("/tasks")
public class TaskResources extends AbstractAdhocResources {
    private static final Logger log = LoggerFactory.getLogger(TaskResources.class);

    protected final TaskService taskService;
    protected final UserAccessor userAccessor;

    /**
     * Looks up the two services this class adds from the plugin container; inherited dependencies
     * are left to the implicit superclass constructor.
     */
    @Inject
    public TaskResources() {
        taskService = PluginContainerManager.getComponent(TaskService.class);
        userAccessor = PluginContainerManager.getComponent(UserAccessor.class);
    }

    /**
     * Injection constructor: shared dependencies go to the superclass, and only the task service
     * and user accessor are kept in this class.
     */
    @Autowired
    public TaskResources(@ComponentImport PageManager pageManager,
                         @ComponentImport PermissionManager permissionManager,
                         WorkflowPermissionManager workflowPermissionManager,
                         @ComponentImport SpaceManager spaceManager,
                         @ComponentImport SpacePermissionManager spacePermissionManager,
                         @ComponentImport AccessModeService accessModeService,
                         WorkflowsFeatureManager workflowsFeatureManager,
                         WorkflowConfigurationManager workflowConfigurationManager,
                         WorkflowHandler workflowHandler,
                         UserSearchManager userSearchManager,
                         @ComponentImport BootstrapManager bootstrapManager,
                         TaskService taskService,
                         @ComponentImport UserAccessor userAccessor,
                         ComalaI18nBean comalaI18nBean) {
        super(pageManager, permissionManager, workflowPermissionManager, spaceManager, spacePermissionManager,
                accessModeService, workflowsFeatureManager, workflowConfigurationManager, workflowHandler,
                userSearchManager, bootstrapManager, comalaI18nBean);

        this.taskService = taskService;
        this.userAccessor = userAccessor;
    }

    @ViewWorkflowPermissionRequired
    @GET
    @Produces("application/json")
    @Path("/{pageId}")
    public Response getTasks(@PathParam("pageId") long pageId) {
        return new WorkflowCommand() {
            @Override
            protected Response doInCommand(AbstractPage page) {
                // Replies 200 with a Tasks object holding every task of the page, each converted
                // by makeTask.
                return getTasks(page);
            }
        }.execute(pageId);
    }

    @ViewWorkflowPermissionRequired
    @GET
    @Produces("application/json")
    @Path("/{pageId}/count")
    public Response getTasksCount(@PathParam("pageId") long pageId) {
        return new WorkflowCommand() {
            @Override
            protected Response doInCommand(AbstractPage page) {
                // The body is only the number of tasks, e.g. 3 for a page with three tasks, with
                // no wrapping object.
                return getTasksCount(page);
            }
        }.execute(pageId);
    }

    @ViewWorkflowPermissionRequired
    @GET
    @Produces("application/json")
    @Path("/{pageId}/users")
    public Response getInvolvedUsers(@PathParam("pageId") long pageId) {
        return new WorkflowCommand() {
            @Override
            protected Response doInCommand(AbstractPage page) {
                // Involved users come from the workflow handler and are converted by the inherited
                // makeInvolvedUsers before being wrapped in Users.
                return Response.ok(new Users(makeInvolvedUsers(workflowHandler.getInvolvedUsers(page)))).build();
            }
        }.execute(pageId);
    }

    @ViewWorkflowPermissionRequired
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{pageId}/create")
    public Response createTask(@PathParam("pageId") long pageId,
                               final TaskRequest taskRequest) {
        return new TaskCommand() {
            @Override
            protected Response doInTaskCommand(AbstractPage page) throws WorkflowException {
                // One task is created per name, all sharing the same assignee, note and due date.
                // Names are trimmed, and a null name is passed on as null. If the third of three
                // names throws a WorkflowException, the first two stay created and TaskCommand
                // replies with the task list.
                for (String name : taskRequest.getNames()) {
                    taskService.createTask(page, name == null ? null : name.trim(), taskRequest.getAssignee(), taskRequest.getNote(), parseDate(taskRequest.getDueDate()));
                }
                return getStatusWithTasks(page);
            }
        }.execute(pageId);
    }

    @ViewWorkflowPermissionRequired
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{pageId}/{taskId}/complete")
    public Response complete(@PathParam("pageId") long pageId,
               @PathParam("taskId") final String taskId,
               final TaskRequest taskRequest) {
        return new TaskCommand() {
            @Override
            protected Response doInTaskCommand(AbstractPage page) throws WorkflowException {
                // A TaskPermissionException is caught here so the client gets 403 Forbidden with
                // no body; other workflow exceptions reach TaskCommand.
                try {
                    taskService.completeTask(page, taskId, taskRequest.getNote());
                    return getStatusWithTasks(page);
                }
                catch(TaskPermissionException ex) {
                    log.error("Error completing the task {}: {}", taskId, ex.getMessage());
                    return Response.status(Response.Status.FORBIDDEN).build();
                }
            }
        }.execute(pageId);
    }

    @ViewWorkflowPermissionRequired
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{pageId}/{taskId}/assign")
    public Response assign(@PathParam("pageId") long pageId,
                           @PathParam("taskId") final String taskId,
                           final TaskRequest taskRequest) {
        return new TaskCommand() {
            @Override
            protected Response doInTaskCommand(AbstractPage page) throws WorkflowException {
                // Unlike complete, update and remove, this endpoint has no 403 branch; its
                // workflow exceptions go to TaskCommand's task list fallback.
                taskService.assignTask(page, taskId, taskRequest.getAssignee(), taskRequest.getNote(), parseDate(taskRequest.getDueDate()));
                return getStatusWithTasks(page);
            }
        }.execute(pageId);
    }

    @ViewWorkflowPermissionRequired
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{pageId}/{taskId}/update")
    public Response update(@PathParam("pageId") long pageId,
               @PathParam("taskId") final String taskId,
               final TaskRequest taskRequest) {
        return new TaskCommand() {
            @Override
            protected Response doInTaskCommand(AbstractPage page) throws WorkflowException {
                try {
                    // Only the first name is used. With a null or empty names list nothing is
                    // edited, so a note or due date sent alone is ignored and the current status
                    // is still returned.
                    if (taskRequest.getNames() != null && taskRequest.getNames().size() > 0) {
                        taskService.editTask(page, taskId,
                                taskRequest.getNames().get(0),
                                taskRequest.getNote(), parseDate(taskRequest.getDueDate()));
                    }
                    return getStatusWithTasks(page);
                }
                catch(TaskPermissionException ex) {
                    log.error("Error updating the task {}: {}", taskId, ex.getMessage());
                    return Response.status(Response.Status.FORBIDDEN).build();
                }
            }
        }.execute(pageId);
    }

    @ViewWorkflowPermissionRequired
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{pageId}/{taskId}/remove")
    public Response remove(@PathParam("pageId") long pageId,
               @PathParam("taskId") final String taskId,
               final TaskRequest taskRequest) {
        return new TaskCommand() {
            @Override
            protected Response doInTaskCommand(AbstractPage page) throws WorkflowException {
                try {
                    // A remove request may come without a body; a null request is sent on with an
                    // empty note.
                    taskService.removeTask(page, taskId, taskRequest != null ? taskRequest.getNote() : "");
                    return getStatusWithTasks(page);
                }
                catch(TaskPermissionException ex) {
                    log.error("Error deleting the task {}: {}", taskId, ex.getMessage());
                    return Response.status(Response.Status.FORBIDDEN).build();
                }
            }
        }.execute(pageId);
    }

    /**
     * Base for the endpoints that change tasks: subclasses implement doInTaskCommand, and this
     * class supplies the exception fallback around it.
     */
    public abstract class TaskCommand extends WorkflowCommand {
        protected abstract Response doInTaskCommand(AbstractPage page) throws WorkflowException;

        @Override
        protected Response doInCommand(AbstractPage page) {
            try {
                return doInTaskCommand(page);
            }
            catch(WorkflowException e) {
                // The stack trace is logged only when debug is enabled, yet the message goes out
                // at error level either way.
                if (log.isDebugEnabled())
                    log.error("", e);
                else
                    log.error(e.getMessage());
                // The fallback replies 200 with a Tasks object, not the PageStatus a successful
                // change returns, so clients see the task list as it stands after any partial
                // change.
                return getTasks(page);
            }
        }
    }

    private Response getStatusWithTasks(AbstractPage page) {
        // When the handler returns no status the reply is 204 No Content and no task list is
        // built.
        PageStatus pageStatus = workflowHandler.getPageStatus(page, false, true);
        if (pageStatus != null) {
            pageStatus.setTasks(getTaskList(page));
            return Response.ok(pageStatus).build();
        }
        return Response.noContent().build();
    }

    /**
     * Converts every ContentTask of the page in the order the task service returns them; the list
     * is sized up front to the task count.
     */
    protected List<com.brineren.confluence.adhoctasks.rest.model.Task> getTaskList(AbstractPage page) {
        List<ContentTask> contentTasks = taskService.getTasks(page);
        List<com.brineren.confluence.adhoctasks.rest.model.Task> tasks =
                new ArrayList<com.brineren.confluence.adhoctasks.rest.model.Task>(contentTasks.size());

        for (ContentTask contentTask : contentTasks) {
            tasks.add(makeTask(contentTask));
        }

        return tasks;
    }

    private Response getTasks(AbstractPage page) {
        Tasks tasksObject = new Tasks();
        tasksObject.setTasks(getTaskList(page));

        return Response.ok(tasksObject).build();
    }

    private Response getTasksCount(AbstractPage page) {
        return Response.ok(taskService.getTasks(page).size()).build();
    }

    private com.brineren.confluence.adhoctasks.rest.model.Task makeTask(ContentTask contentTask) {
        // Stays null unless the last assignment names a non-blank assignee. A null assignee is
        // passed to makeUser and gives an empty hint.
        String assignee = null;

        // Do we have the assignment?
        if (contentTask.getTask().getLastAssignment() != null) {
            Assignment lastAssignment = contentTask.getTask().getLastAssignment();
            if (StringUtils.isNotBlank(lastAssignment.getAssignee()))
                assignee = lastAssignment.getAssignee();
        }

        com.brineren.confluence.adhoctasks.rest.model.Task task = new com.brineren.confluence.adhoctasks.rest.model.Task(
            contentTask.getTask().getActivityId(),
            contentTask.getTask().getName(),
            userSearchManager.makeUser(assignee),
            contentTask.getTask().isCompleted()
        );

        setTaskCaption(contentTask, task);

        // A completed task offers VIEW. An open task offers COMPLETE only when the task itself
        // reports it can be completed, so an open task may get neither.
        if (task.isCompleted()) {
            task.addAction(com.brineren.confluence.adhoctasks.rest.model.Task.Action.VIEW);
        } else if (contentTask.getTask().canComplete()) {
            task.addAction(com.brineren.confluence.adhoctasks.rest.model.Task.Action.COMPLETE);
        }
        task.setHint(getAssignedBlurb(assignee));
        // ASSIGN is added to every task, completed or not.
        task.addAction(com.brineren.confluence.adhoctasks.rest.model.Task.Action.ASSIGN);
        // REMOVE is offered to workflow admins of the page, or to the user whose name equals the
        // task's performer. That performer is the same name the caption shows as creator for tasks
        // never assigned.
        if (canAdminWorkflow((AbstractPage)contentTask.getContent(), AuthenticatedUserThreadLocal.get())
                || contentTask.getTask().getPerformer().equals(AuthenticatedUserThreadLocal.getUsername())) {
            task.addAction(com.brineren.confluence.adhoctasks.rest.model.Task.Action.REMOVE);
        }
        // A due date is sent twice: in the inherited formatDate form for editing, and as a
        // relative pretty string for display.
        if (contentTask.getTask().getDueDate() != null) {
            task.setDueDate(formatDate(contentTask.getTask().getDueDate()));
            FancyDateFormatter.decorateDateTimePretty(contentTask.getTask().getDueDate(), false);
            task.setFriendlyDueDate(FancyDateFormatter.decorateDateTimePretty(contentTask.getTask().getDueDate(), false));
        }
        return task;
    }

    /**
     * Builds the caption from the latest of three events: completion if the task is completed,
     * else the last assignment, else creation. Each event supplies a date, an actor name and an
     * i18n key. E.g. an open task reassigned once shows that assignment's date and performer with
     * the assigned-by text, while a never-assigned task shows its own date and performer with the
     * created-by text.
     */
    private void setTaskCaption(final ContentTask contentTask, com.brineren.confluence.adhoctasks.rest.model.Task task) {
        com.brineren.workflow.model.Task daTask = contentTask.getTask();
        String date;
        String actorName;
        String actionKey;

        if (daTask.isCompleted()) {
            // For a completed task the last completion is read without a null check, so a
            // completed task is expected to carry one.
            date = FancyDateFormatter.decorateDateTimePretty(daTask.getLastCompletion().getDate(), false);
            actorName = daTask.getLastCompletion().getPerformer();
            actionKey = "com.brineren.activity.report.task.completed-by";
        } else {
            Assignment lastAssignment = daTask.getLastAssignment();

            if (lastAssignment != null) {
                date = FancyDateFormatter.decorateDateTimePretty(lastAssignment.getDate(), false);
                actorName = lastAssignment.getPerformer();
                actionKey = "com.brineren.activity.report.task.assigned-by";
            } else {
                date = FancyDateFormatter.decorateDateTimePretty(daTask.getDate(), false);
                actorName = daTask.getPerformer();
                actionKey = "com.brineren.activity.report.task.created-by";
            }
        }

        // Only the date is pre-formatted; the actor name becomes a user object via makeUser, and
        // the action key becomes localized text.
        task.setDate(date);
        task.setActor(userSearchManager.makeUser(actorName));
        task.setLastAction(comalaI18nBean.getText(actionKey));
        // The task comment is copied whichever event was chosen above.
        task.setComment(daTask.getComment());
    }

    /**
     * Returns an empty string for a blank name or an unknown user. Otherwise it returns the
     * localized assigned-to caption with the user's full name as its single argument.
     */
    private String getAssignedBlurb(String assignee) {

        if (!StringUtils.isNotBlank(assignee))
            return "";

        ConfluenceUser user = userAccessor.getUserByName(assignee);
        if (user == null)
            return "";

        return comalaI18nBean.getText("brineren.awp.states.report.assigned-to.label.caption", new String[] { user.getFullName() });
    }
}
