/*
 * Contract for obtaining a LocalTaskServiceHolder, which LocalTaskServiceAccessorImpl may return
 * as null.
 */
package com.brineren.confluence.workflow.mywork;

public interface LocalTaskServiceAccessor {
    LocalTaskServiceHolder getLocalTaskService();
}
