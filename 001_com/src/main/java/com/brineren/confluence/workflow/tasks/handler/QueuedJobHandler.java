/*
 * Contract for running one job with its deserialized model of type T.
 */
package com.brineren.confluence.workflow.tasks.handler;

import com.brineren.confluence.workflow.tasks.model.QueuedJobModel;

public interface QueuedJobHandler<T extends QueuedJobModel> {

    public void execute(T model);
}
