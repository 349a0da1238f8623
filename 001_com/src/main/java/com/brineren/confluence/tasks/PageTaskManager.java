/*
 * Contract for reading, caching and changing the workflow tasks of a page or blog post. Read
 * methods take tasks from the latest page state or from a per-session cache; write methods add,
 * update, assign, complete or remove one task, most of them also given the state the task belongs
 * to. determineTaskAvailability and canComplete decide per user whether a task may be completed,
 * and completeTask may fail with WorkflowException.
 */
package com.brineren.confluence.tasks;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.tasks.model.PageTasks;
import com.brineren.confluence.workflow.WorkflowException;

public interface PageTaskManager
{
    PageTasks getTasksFromSession(AbstractPage page);

    void setTasksInSession(AbstractPage page, PageTasks tasks);

    PageTasks getPageTasks(AbstractPage page, boolean determineTaskAvailability, boolean strictTasks, boolean workflowAdminUser);

    void addPageTask(AbstractPage page, PageState state, PageTask task);

    void assignTask(AbstractPage page, PageState state, PageTask task, Assignment assignment);

    void completeTask(AbstractPage page, ConfluenceUser user, PageState state, PageTask task, TaskCompletion completion)
        throws WorkflowException;

    /**
     * In the shown implementation this form records the user bound to the current thread as the
     * performer.
     */
    void updateTask(AbstractPage page, PageState state, PageTask task, final PageTask oldTask);

    /**
     * The performer is the user who changed the task.
     */
    void updateTask(AbstractPage page, PageState state, PageTask task, final PageTask oldTask, String performer);

    void removeTask(AbstractPage page, PageTask task, String deletionComment);

    void determineTaskAvailability(AbstractPage page, PageTasks tasks, boolean strictTasks, boolean workflowAdminUser);

    boolean canComplete(PageTask task, ConfluenceUser user, boolean canViewWorkflow, boolean strictTasks);
}
