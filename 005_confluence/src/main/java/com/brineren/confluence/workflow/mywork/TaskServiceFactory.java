/*
 * Wraps the TaskService obtained through OptionalService in a TaskServiceHolder. A null lookup
 * makes get() throw in the holder's null check.
 */
package com.brineren.confluence.workflow.mywork;

import com.atlassian.mywork.service.TaskService;
import com.brineren.confluence.ipc.OptionalService;

public class TaskServiceFactory extends OptionalService<TaskService> {

	public TaskServiceFactory() {
		super(TaskService.class);
	}

	public TaskServiceHolder get(){
        TaskService taskService = getService();
        return new TaskServiceHolder(taskService);
    }
}
