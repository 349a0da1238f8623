/*
 * Completes a named task on the current page or blog post when the macro runs in execute mode. The
 * page and the task name are checked in every mode, and the named task is looked up among the
 * page's tasks. The task is completed with the optional comment only if it exists and is not
 * already done; errors from the task service are logged, not thrown.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.workflow.TaskService;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.ContentTask;
import com.brineren.workflow.model.Task;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class CompleteTaskMacro extends AbstractActionMacro {

    protected static final String PARAM_TASKNAME = "task";
    protected static final String PARAM_COMMENT = "comment";

    protected TaskService taskService;

    @Override
    public String execute(Map params, String body, RenderContext renderContext) throws MacroException {
        AbstractPage page = null;
        // Any other context, or an entity that is not an AbstractPage, leaves page null and leads
        // to the exception below.
        if (renderContext instanceof PageContext) {
            ContentEntityObject ceo = ((PageContext)renderContext).getEntity();
            if ((ceo instanceof AbstractPage)) {
                page = (AbstractPage)ceo;
            }
        }
        if (page == null) {
            throw new MacroException("This macro can only be used on a page or blog post");
        }

        String comment = MapUtils.getString(params, PARAM_COMMENT);
        String taskName = MapUtils.getString(params, PARAM_TASKNAME);
        // The "task" parameter takes precedence; the first positional parameter is used only when
        // "task" is blank.
        if (!StringUtils.isNotBlank(taskName)) {
            taskName = MapUtils.getString(params, "0");
        }
        if (!StringUtils.isNotBlank(taskName)) {
            throw new MacroException("Task Name not specified");
        }

        // In preview the parameters are still checked, but no task is looked up or changed.
        if (inExecuteMode(renderContext)){
            Task task = getPageTask(taskName, page);
            // An unknown task name, or a task that is already completed, is skipped without any
            // message.
            if (task != null && !task.isCompleted()){
                try{
                    taskService.completeTask(page, task.getActivityId(), comment);
                } catch (WorkflowException e) {
                    logMessage(renderContext, e);
                }
            }
        }
        return "";
    }

    /**
     * Returns the first task whose name matches exactly, with case counting, or null when no task
     * on the page matches.
     */
    protected Task getPageTask(String taskName, AbstractPage page){
        List<ContentTask> tasks = taskService.getTasks(page);
        for (ContentTask contentTask : tasks) {
            if (contentTask.getTask().getName().equals(taskName)) {
                return contentTask.getTask();
            }
        }
        return null;
    }

    @Override
    protected String getName() {
        return "complete-task";
    }

    public void setTaskService(TaskService taskService) {
        this.taskService = taskService;
    }
}
