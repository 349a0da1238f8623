/*
 * Web condition that is true only for a logged-in user on a page that has at least one task in the
 * task service.
 */
package com.brineren.confluence.adhoctasks.actions.conditions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.brineren.workflow.TaskService;

public class PageHasTasksCondition extends BaseConfluenceCondition {
    private final TaskService taskService;

    public PageHasTasksCondition(TaskService taskService) {
        this.taskService = taskService;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        AbstractPage abstractPage = context.getPage();
        // Without a page or a current user the condition is false and the task service is never
        // queried.
        if (abstractPage != null && context.getCurrentUser() != null) {
            return taskService.getTasks(abstractPage).size() > 0;
        }
        return false;
    }
}
