/*
 * Web action for the migration assessment page. It does no work when run and only reports whether
 * assessment is enabled, asking the injected statistics manager.
 */
package com.brineren.confluence.cloud.migration.actions;

import com.brineren.confluence.workflow.actions.AbstractWorkflowDataAction;
import com.brineren.confluence.workflow.stats.WorkflowStatisticsManager;

public class MigrationAssessmentAction extends AbstractWorkflowDataAction {

    private WorkflowStatisticsManager workflowStatisticsManager;

    @Override
    public String execute() throws Exception {
        // Always returns "success" and loads nothing, so the page reads its data through the
        // getters.
        return "success";
    }

    /**
     * Calls the manager set through the setter, so it throws a NullPointerException if the setter
     * has not been called first.
     */
    public boolean isMigrationAssessmentEnabled() {
        return this.workflowStatisticsManager.isMigrationAssessmentEnabled();
    }

    public void setWorkflowStatisticsManager(WorkflowStatisticsManager workflowStatisticsManager) {
        this.workflowStatisticsManager = workflowStatisticsManager;
    }
}
