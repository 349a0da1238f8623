/*
 * Carries a TaskService that cannot be null. A null argument throws NullPointerException with the
 * message "taskService", and the getter returns it typed as Object.
 */
package com.brineren.confluence.workflow.mywork;

import com.atlassian.mywork.service.TaskService;
import com.google.common.base.Preconditions;

public class TaskServiceHolder {

    private final TaskService taskService;

    public TaskServiceHolder(TaskService taskService){
    	this.taskService = Preconditions.checkNotNull(taskService,"taskService");
    }

    public Object getTaskService(){
    	return taskService;
    }
}
