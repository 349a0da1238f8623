/*
 * Space-admin action that repopulates workflow content properties, either for one space or for
 * not-yet-populated pages across the instance. Each path starts a long-running task in the
 * DataExtractorManager and keeps its id for getTaskId. Populating a space first clears that
 * space's stored state names and afterwards publishes a populated event. Access needs view
 * permission plus application or space administration. The instance-wide search also needs
 * application administration.
 */
package com.brineren.confluence.dataextractor.action;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.dataextractor.DataExtractorManager;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowPropertiesPopulatedEventImpl;
import com.brineren.confluence.workflow.stateRepository.WorkflowStateRepository;

public class PopulateDataExtractorPropertiesAction extends AbstractSpaceAction implements SpaceAware {
	private LongRunningTaskId longRunningTaskId;
	private DataExtractorManager dataExtractorManager;
	private WorkflowStateRepository workflowStateRepository;
	@ComponentImport
	private EventPublisher eventPublisher;

	public PopulateDataExtractorPropertiesAction() {
	}

	public String viewDataExtractor() {
		return "success";
	}

	@ReadOnlyAccessBlocked
	public String populateWorkflowsContentProperties() {
		// Runs before the task is launched, so the state names are removed before any repopulation
		// starts. Uses space directly, even though isSpaceRequired returns false, so a space must
		// be set for this call.
		this.workflowStateRepository.removeSpaceStateNames(this.space.getKey());
		this.longRunningTaskId = this.dataExtractorManager.launchPopulatorTaskForSpace(this.space);

		SpaceWorkflowPropertiesPopulatedEventImpl event = new SpaceWorkflowPropertiesPopulatedEventImpl(this.space);
		// Published as soon as the launch call returns.
		this.eventPublisher.publish(event);

		return "success";
	}

	public String searchForNotPopulatedPagesForm() {
		return "success";
	}

	@ReadOnlyAccessBlocked
	public String searchForNotPopulatedPages() {
		// Not limited to the current space, so application administer permission is required.
		if (!this.isConfluenceAdministrator()) {
			// Returns before anything is launched, leaving longRunningTaskId unset, so getTaskId
			// must not be used after this path.
			return "error";
		}
		this.longRunningTaskId = this.dataExtractorManager.launchPopulatorTaskForNotPopulatedPages();
		return "success";
	}

	private boolean isConfluenceAdministrator() {
		return this.permissionManager.hasPermission(this.getAuthenticatedUser(), Permission.ADMINISTER,
				PermissionManager.TARGET_APPLICATION);
	}

	public boolean isSpaceRequired() {
		return false;
	}

	public boolean isViewPermissionRequired() {
		return true;
	}

	@Override
	public boolean isPermitted() {
		// Space ADMINISTER is checked against this.space. An application administrator passes
		// through the first operand, so that check is skipped.
		return super.isPermitted() && (this.isConfluenceAdministrator() || this.permissionManager
				.hasPermission(this.getAuthenticatedUser(), Permission.ADMINISTER, this.space));
	}

	public String getTaskId() {
		// Only valid after one of the launch methods has set longRunningTaskId; before that the
		// field is null.
		return this.longRunningTaskId.toString();
	}

	public void setDataExtractorManager(DataExtractorManager dataExtractorManager) {
		this.dataExtractorManager = dataExtractorManager;
	}

	public void setEventPublisher(EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}

	public void setWorkflowStateRepository(WorkflowStateRepository workflowStateRepository) {
		this.workflowStateRepository = workflowStateRepository;
	}
}
