/*
 * Carries a mywork TaskService, rejecting null at construction with a NullPointerException naming
 * taskService, and returns it as Object.
 */
package com.brineren.confluence.workflow.mywork;

import com.atlassian.mywork.service.TaskService;
import com.google.common.base.Preconditions;

public class TaskServiceHolder
{
    private final TaskService taskService;

    public TaskServiceHolder(TaskService taskService)
    {
        this.taskService = Preconditions.checkNotNull(taskService, "taskService");
    }

    public Object getTaskService() {
        return this.taskService;
    }
}
