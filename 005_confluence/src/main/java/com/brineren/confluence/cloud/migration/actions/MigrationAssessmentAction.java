/*
 * Web action for the migration assessment screen. Each execute publishes a
 * MigrationAssessmentScreenEvent and returns SUCCESS, while the view can call
 * isMigrationAssessmentEnabled, which delegates to the statistics manager. Both collaborators
 * arrive through setters and must be set before use, or these calls throw NullPointerException.
 */
package com.brineren.confluence.cloud.migration.actions;

import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.cloud.migration.events.MigrationAssessmentScreenEvent;
import com.brineren.confluence.workflow.actions.AbstractWorkflowDataAction;
import com.brineren.confluence.workflow.stats.WorkflowStatisticsManager;

public class MigrationAssessmentAction extends AbstractWorkflowDataAction {

	private WorkflowStatisticsManager workflowStatisticsManager;
    private EventPublisher eventPublisher;

	@Override
	public String execute() throws Exception {
        eventPublisher.publish(new MigrationAssessmentScreenEvent());
		return SUCCESS;
	}

	public boolean isMigrationAssessmentEnabled() {
		return workflowStatisticsManager.isMigrationAssessmentEnabled();
	}

	public void setWorkflowStatisticsManager(WorkflowStatisticsManager workflowStatisticsManager) {
		this.workflowStatisticsManager = workflowStatisticsManager;
	}

	public void setEventPublisher(EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}
}
