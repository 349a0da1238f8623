/*
 * Turns workflow events into audit records: each handler picks a scope (global, space or page) and
 * a payload, builds a record with one of the create methods and passes it to
 * AuditService.addRecord. Every record gets the time the handler runs, the key string of the user
 * on the current thread, and the simple name of the event's runtime class as its type.
 * Configuration changes carry old and new value maps; other events carry a description, which is
 * the workflow name or empty. Space records hold the Space that SpaceManager returns for the key,
 * not the event's own Space object.
 */
package com.brineren.confluence.workflow.audit.listener;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.notification.events.WorkflowNotificationConfigurationUpdatedEventImpl;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.audit.model.AuditRecord;
import com.brineren.confluence.workflow.audit.model.PageAuditRecord;
import com.brineren.confluence.workflow.audit.model.SpaceAuditRecord;
import com.brineren.confluence.workflow.audit.service.AuditService;
import com.brineren.confluence.workflow.events.AbstractPageWorkflowEvent;
import com.brineren.confluence.workflow.events.AbstractPageWorkflowHistoryClearedEvent;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowConfigurationUpdatedEventImpl;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowParameterEventImpl;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowParameterUpdatedEventImpl;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowPropertiesPopulatedEventImpl;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowStatesInitializationEventImpl;
import com.brineren.workflow.event.WorkflowSpaceEvent;
import com.brineren.workflow.event.admin.SpaceWorkflowHistoryClearedEvent;
import com.brineren.workflow.event.admin.SpaceWorkflowNotificationConfigurationUpdatedEvent;
import com.brineren.workflow.event.admin.WorkflowAdvancedConfigurationUpdatedEvent;
import com.brineren.workflow.event.admin.WorkflowChangeEvent;
import com.brineren.workflow.event.admin.WorkflowConfigurationUpdatedEvent;

import java.util.Date;
import java.util.Map;

/**
 * Listening to the workflow events, create relevant record in Audit log.
 * <p/>
 * For configuration changes, the configuration before and after the change is
 * associated with the Audit record as oldValues map and newValues map
 * respectively.
 */
public class AuditEventListener extends WorkflowsListener {

	private final SpaceManager spaceManager;

	private final AuditService workflowAuditService;

	public AuditEventListener(
			@ComponentImport EventPublisher eventPublisher,
			AuditService workflowAuditService,
			@ComponentImport SpaceManager spaceManager) {
		super(eventPublisher);
		this.workflowAuditService = workflowAuditService;
		this.spaceManager = spaceManager;
	}

	@EventListener
	public void onConfigUpdated(WorkflowConfigurationUpdatedEvent event) {
		// Global change record holding both the previous and the updated configuration maps.
		workflowAuditService.addRecord(createGlobalChangeAuditRecord(event, event.getOldConfig(), event.getConfig()));
	}
	
	@EventListener
	public void onSpaceConfigUpdated(SpaceWorkflowConfigurationUpdatedEventImpl event)
	{
		workflowAuditService.addRecord(createSpaceChangeAuditRecord(event, event.getSpace().getKey(), event.getOldSpaceConfig(), event.getSpaceConfig()));
	}

	@EventListener
	public void onSpaceWorkflowStatesInitializationEvent(SpaceWorkflowStatesInitializationEventImpl event) {
		// Initialization has no earlier state, so the old values are null and the new values are
		// the event's parameter map.
		workflowAuditService.addRecord(createSpaceChangeAuditRecord(event, event.getSpace().getKey(), null, event.getParamsMap()));
	}

	@EventListener
	public void onSpaceParameterEvent(SpaceWorkflowParameterEventImpl event) {
		// Only the updated subtype carries an old parameter configuration; other parameter events
		// are recorded with null old values and the current configuration as new values.
		if (event instanceof SpaceWorkflowParameterUpdatedEventImpl) {
			workflowAuditService.addRecord(createSpaceChangeAuditRecord(event, event.getSpace().getKey(),
					((SpaceWorkflowParameterUpdatedEventImpl) event).getOldParameterConfig(), event.getParameterConfig()));
		} else {
			workflowAuditService.addRecord(createSpaceChangeAuditRecord(event, event.getSpace().getKey(), null, event.getParameterConfig()));
		}
	}

	@EventListener
	public void onNotificationConfigEvent(WorkflowNotificationConfigurationUpdatedEventImpl event)
	{
		// The space variant is recognised by its interface and recorded against its space; any
		// other notification update becomes a global change with null old values.
		if (event instanceof SpaceWorkflowNotificationConfigurationUpdatedEvent)
		{
			workflowAuditService.addRecord(createSpaceChangeAuditRecord(event, ((SpaceWorkflowNotificationConfigurationUpdatedEvent) event).getSpace().getKey(), null, event.getConfig()));
		} else {
			workflowAuditService.addRecord(createGlobalChangeAuditRecord(event, null, event.getConfig()));
		}
	}

	@EventListener
	public void onWorkflowChangedEvent(WorkflowChangeEvent event) {
		// Events without a workflow are not recorded
		if (event.getWorkflow() == null) {
			return;
		}
		AuditRecord record;
		// Order matters: an event that is both a WorkflowSpaceEvent and an
		// AbstractPageWorkflowEvent is recorded at space level, and anything matching neither is
		// global. In every branch the description is the workflow name.
		if (event instanceof WorkflowSpaceEvent) {
			// Space level workflow event
			record = createSpaceAuditRecord((WorkflowSpaceEvent) event, event.getWorkflow().getName());
		} else if (event instanceof AbstractPageWorkflowEvent) {
			// Page level workflow event
			record = createPageAuditRecord((AbstractPageWorkflowEvent) event, event.getWorkflow().getName());
		} else {
			// Global level workflow event
			record = createGlobalAuditRecord(event, event.getWorkflow().getName());
		}
		workflowAuditService.addRecord(record);
	}

	@EventListener
	public void onSpaceWorkflowHistoryClearedEvent(SpaceWorkflowHistoryClearedEvent event) {
		// These records get an empty description, so the event type alone tells what happened.
		workflowAuditService.addRecord(createSpaceAuditRecord(event, ""));
	}

	@EventListener
	public void onPageWorkflowHistoryClearedEvent(AbstractPageWorkflowHistoryClearedEvent event) {
		workflowAuditService.addRecord(createPageAuditRecord(event, ""));
	}

	@EventListener
	public void onSpaceWorkflowPropertiesPopulatedEvent(SpaceWorkflowPropertiesPopulatedEventImpl event) {
		workflowAuditService.addRecord(createSpaceAuditRecord(event, ""));
	}

	@EventListener
	public void onWorkflowAdvancedConfigUpdated(WorkflowAdvancedConfigurationUpdatedEvent event)
	{
		workflowAuditService.addRecord(createGlobalChangeAuditRecord(event, event.getOldConfig(), event.getConfig()));
	}

	/**
	 * Create {@link AuditRecord} for a global configuration change
	 */
	protected AuditRecord createGlobalChangeAuditRecord(Object event, Map<String, String> oldValues, Map<String, String> newValues) {

		// Expects a user to be set on the current thread, because its key string becomes the
		// record's user id.
		return new AuditRecord(new Date(), AuthenticatedUserThreadLocal.get().getKey().getStringValue(), event.getClass()
				.getSimpleName(), oldValues, newValues);
	}

	/**
	 * Create {@link AuditRecord} for generic events
	 * 
	 * @param event
	 * @param description
	 *            {@link AuditRecord#description}
	 */
	protected AuditRecord createGlobalAuditRecord(Object event, String description) {

		// Used for workflow change events that are neither space nor page events, with the
		// workflow name as the description.
		return new AuditRecord(new Date(), AuthenticatedUserThreadLocal.get().getKey().getStringValue(), event.getClass()
				.getSimpleName(), description);
	}

	/**
	 * Create {@link SpaceAuditRecord} for a space configuration change
	 */
	protected AuditRecord createSpaceChangeAuditRecord(Object event, String spaceKey, Map<String, String> oldValues, Map<String, String> newValues) {
		// Looks the space up by key, so the record holds the manager's Space even when the event
		// already had one.
		final Space space = spaceManager.getSpace(spaceKey);
		// Example of the type: an event handled by onSpaceParameterEvent whose runtime class is
		// SpaceWorkflowParameterUpdatedEventImpl is recorded as
		// "SpaceWorkflowParameterUpdatedEventImpl", even though the handler's parameter type is
		// SpaceWorkflowParameterEventImpl.
		return new SpaceAuditRecord(new Date(), AuthenticatedUserThreadLocal.get().getKey().getStringValue(), 
				event.getClass().getSimpleName(), oldValues, newValues, space);
	}

	/**
	 * Create {@link SpaceAuditRecord} for {@link WorkflowSpaceEvent}
	 * 
	 * @param event
	 * @param description
	 *            {@link AuditRecord#description}
	 */
	protected AuditRecord createSpaceAuditRecord(WorkflowSpaceEvent event, String description) {
		// Requires the event to have a space, since the key is read from it directly before being
		// looked up again.
		final Space space = spaceManager.getSpace(event.getSpace().getKey());
		return new SpaceAuditRecord(new Date(), AuthenticatedUserThreadLocal.get().getKey().getStringValue(),
				event.getClass().getSimpleName(), description, space);
	}

	/**
	 * Create {@link PageAuditRecord} for {@link AbstractPageWorkflowEvent}
	 * 
	 * @param event
	 * @param description
	 *            {@link AuditRecord#description}
	 */
	protected AuditRecord createPageAuditRecord(AbstractPageWorkflowEvent event, String description) {
		// The space comes from the content's space key, and the content itself is stored too, so a
		// page record holds both its page and its space.
		final Space space = spaceManager.getSpace(event.getContent().getSpaceKey());
		return new PageAuditRecord(new Date(), AuthenticatedUserThreadLocal.get().getKey().getStringValue(),
				event.getClass().getSimpleName(), description, space, event.getContent());
	}
}
