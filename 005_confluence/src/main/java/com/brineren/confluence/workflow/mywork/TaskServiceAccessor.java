/*
 * Contract for obtaining a TaskServiceHolder, which TaskServiceAccessorImpl may return as null.
 */
package com.brineren.confluence.workflow.mywork;

public interface TaskServiceAccessor {
    TaskServiceHolder getTaskService();
}
