package com.brineren.confluence.cloud.migration.accessor;

import com.brineren.confluence.cloud.migration.accessor.model.WorkflowsUsageSpace;

import java.util.List;

/**
 * Reads which spaces are using the workflows
 */
public interface WorkflowsUsageAccessor {

    /**
     * Returns one entry per space found to be using the workflows.
     */
    List<WorkflowsUsageSpace> getWorkflowsUsageBySpaces();
}
