/*
 * Declares the task lifecycle on a content entity: create, edit, assign, complete and remove by
 * task id, plus reads of all, active or completed tasks. Every write method may throw
 * WorkflowException, and several come as overloads that add a due date, outcome or comment.
 */
package com.brineren.workflow;

import com.atlassian.confluence.core.ContentEntityObject;
import com.brineren.workflow.model.ContentTask;
import com.brineren.workflow.model.Task;

import java.util.Date;
import java.util.List;

public interface TaskService {

    public Task createTask (ContentEntityObject content, String taskName, String assignee, String comment, Date dueDate) throws WorkflowException;

    /**
     * Same as the five-argument form but without a due date.
     */
    public Task createTask (ContentEntityObject content, String taskName, String assignee, String comment) throws WorkflowException;

    public Task editTask (ContentEntityObject content, String taskId, String name, String description, Date dueDate) throws WorkflowException;

    /**
     * Deprecated; the three-argument overload below takes no outcome.
     */
    @Deprecated
    public Task completeTask (ContentEntityObject content, String taskId, String outcome, String comment) throws WorkflowException;
	
	public Task completeTask (ContentEntityObject content, String taskId, String comment) throws WorkflowException;

	public void removeTask (ContentEntityObject content, String taskId) throws WorkflowException;

    /**
     * Adds a comment argument to the two-argument form.
     */
    public void removeTask (ContentEntityObject content, String taskId, String comment) throws WorkflowException;

	/**
	 * The five-argument overload below adds a due date.
	 */
	public Task assignTask (ContentEntityObject content, String taskId, String username, String comment) throws WorkflowException;

	public Task assignTask (ContentEntityObject content, String taskId, String username, String comment, Date dueDate) throws WorkflowException;

	/**
	 * The three list reads return ContentTask, while the write methods return Task.
	 */
	public List<ContentTask> getTasks (ContentEntityObject content);

	public List<ContentTask> getActiveTasks (ContentEntityObject content);

	public List<ContentTask> getCompletedTasks (ContentEntityObject content);

}
