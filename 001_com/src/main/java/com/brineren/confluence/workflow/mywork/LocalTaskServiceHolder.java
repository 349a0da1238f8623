/*
 * Wraps a LocalTaskService, throwing a NullPointerException that names localTaskService when given
 * null, and returns the service typed as Object.
 */
package com.brineren.confluence.workflow.mywork;

import com.atlassian.mywork.service.LocalTaskService;
import com.google.common.base.Preconditions;

public class LocalTaskServiceHolder
{
    private final LocalTaskService localTaskService;

    public LocalTaskServiceHolder(LocalTaskService taskService)
    {
        this.localTaskService = Preconditions.checkNotNull(taskService, "localTaskService");
    }

    public Object getLocalTaskService() {
        return this.localTaskService;
    }
}
