/*
 * Lists the page's tasks with the actions available to the current user and, if the workflow
 * action has no contributors yet, loads them. Each service task is converted by makeTask. Whether
 * any task offers assign decides the flag passed to the contributor search.
 */
package com.brineren.confluence.workflow.rest.expander.content;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.users.UserSearchManager;
import com.brineren.confluence.workflow.rest.model.ContentTask;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowRequest;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowResponse;
import com.brineren.workflow.TaskService;
import com.brineren.workflow.model.Assignment;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TasksExpander extends AbstractWorkflowActionExpander {

    public static final String EXPANDER = "tasks";
    private final TaskService taskService;
    private final UserSearchManager userSearchManager;

    public TasksExpander(final TaskService taskService, final UserSearchManager userSearchManager) {
        super(EXPANDER);
        this.taskService = taskService;
        this.userSearchManager = userSearchManager;
    }

    @Override
    public void expand(ContentWorkflowResponse response, ContentWorkflowRequest request) {
        List<ContentTask> tasks = new ArrayList<>();
        List<com.brineren.workflow.model.ContentTask> contentTasks = taskService.getTasks(request.getPage());
        boolean addContributors = false;
        for (com.brineren.workflow.model.ContentTask contentTask : contentTasks) {
            ContentTask task = makeTask(contentTask, request.isAdmin());
            // One task offering assign is enough to set the flag.
            if (task.actions.contains("assign")) {
                addContributors = true;
            }
            tasks.add(task);
        }
        response.tasks = tasks;
        // Contributors are fetched only when the workflow action holds none; the result is written
        // into the request's workflow action, not the response.
        if (request.getWorkflowAction().getContributors().results.size() == 0) {
            request.getWorkflowAction().setContributors(userSearchManager.getContributors(request.getPage(), addContributors));
        }
    }

    private ContentTask makeTask(com.brineren.workflow.model.ContentTask contentTask,
                                 boolean admin) {
        Assignment lastAssignment = contentTask.getTask().getLastAssignment();
        ContentTask task = new ContentTask(contentTask.getTask().getActivityId(), contentTask.getTask().getName());
        // Completed tasks report the last completion's time and comment and get no actions. Open
        // tasks report assignee, comment, actions and due date.
        if (contentTask.getTask().isCompleted()) {
            task.date = contentTask.getTask().getLastCompletion().getDate().getTime();
            task.comment = contentTask.getTask().getLastCompletion().getComment();
        } else {
            String assignee = null;
            // A blank assignee is treated as unassigned, so no user or comment is set.
            if (lastAssignment != null && StringUtils.isNotBlank(lastAssignment.getAssignee())) {
                assignee = lastAssignment.getAssignee();
                task.assignee = userSearchManager
                        .makeUser(lastAssignment.getAssignee());
                task.comment = lastAssignment.getComment();
            }
            // Any task the user can complete may also be reassigned.
            if (contentTask.getTask().canComplete()) {
                task.actions.add("assign");
                task.actions.add("complete");
            }
            // Delete is offered to admin requests or to the current assignee. Because && binds
            // tighter than ||, the null check guards only the equals call.
            if (admin || (assignee != null) && assignee.equals(AuthenticatedUserThreadLocal.getUsername())) {
                task.actions.add("delete");
            }
            if (contentTask.getTask().getDueDate() != null) {
                // Dates are sent as epoch milliseconds.
                task.dueDate = contentTask.getTask().getDueDate().getTime();
            }
        }
        return task;
    }
}
