/*
 * Contract for a store of workflow names: add one, list all, clear all.
 */
package com.brineren.confluence.workflow.workflowNamesRepository;

import java.util.List;

public interface WorkflowNamesRepository {

    void addWorkflowName(String workflowName);

    List<String> getWorkflowNames();

    void removeAllNames();
}
