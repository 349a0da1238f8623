/*
 * Builds a TaskMyWorkNotificationListener once, when Spring constructs this component, and keeps
 * the listener alive through a field on the wrapper. Most injected services are also kept in
 * protected final fields. The event publisher and i18n bean are passed straight to the listener
 * and are not stored here. The bootstrap manager is stored but is not passed to the listener.
 */
package com.brineren.confluence.workflow.mywork.listener;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.notification.AdhocNotificationService;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.workflow.WorkflowUserSettingsManager;
import com.brineren.confluence.workflow.mywork.AdhocInAppNotificationService;
import com.brineren.confluence.workflow.mywork.LocalTaskServiceAccessor;
import com.brineren.confluence.workflow.mywork.TaskServiceAccessor;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.workflow.TaskService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class TaskMyWorkListenerWrapper {

	/**
	 * Holds the listener built in the constructor, so the listener object stays reachable as long
	 * as this component exists; nothing else in this class assigns it.
	 */
	TaskMyWorkNotificationListener listener;
	protected final AdhocInAppNotificationService adhocInAppNotificationService;
	protected final AdhocNotificationService adhocNotificationService;
	protected final WorkflowUserSettingsManager workflowUserSettingsManager;
	protected final WorkflowPermissionManager workflowPermissionManager;
	protected final UserAccessor userAccessor;
	protected final TaskServiceAccessor taskServiceAccessor;
	protected final LocalTaskServiceAccessor localTaskServiceAccessor;
	protected final TaskService awpTaskService;
	protected final ContentEntityManager contentEntityManager;
	protected final BootstrapManager bootstrapManager;

	public TaskMyWorkListenerWrapper(
			@ComponentImport EventPublisher eventPublisher,
			AdhocInAppNotificationService adhocInAppNotificationService,
			AdhocNotificationService adhocNotificationService,
			WorkflowUserSettingsManager workflowUserSettingsManager,
			WorkflowPermissionManager workflowPermissionManager,
			@ComponentImport UserAccessor userAccessor,
			TaskServiceAccessor taskServiceAccessor,
			TaskService awpTaskService,
            @ComponentImport @Qualifier("contentEntityManager") ContentEntityManager contentEntityManager,
			LocalTaskServiceAccessor localTaskServiceAccessor,
			@ComponentImport BootstrapManager bootstrapManager,
			ComalaI18nBean comalaI18nBean
			) {
		this.adhocInAppNotificationService      = adhocInAppNotificationService;
		this.adhocNotificationService           = adhocNotificationService;
		this.workflowUserSettingsManager        = workflowUserSettingsManager;
		this.workflowPermissionManager          = workflowPermissionManager;
		this.userAccessor                       = userAccessor;
		this.taskServiceAccessor                = taskServiceAccessor;
		this.awpTaskService                 	= awpTaskService;
		this.contentEntityManager				= contentEntityManager;
		this.localTaskServiceAccessor			= localTaskServiceAccessor;
		this.bootstrapManager					= bootstrapManager;
		
		// The listener gets the same service instances that were just stored in the fields, plus
		// the event publisher and i18n bean. Its argument order must match the listener's
		// constructor, which differs from this constructor's order.
		listener = new TaskMyWorkNotificationListener( 
				eventPublisher,
				adhocInAppNotificationService,
				adhocNotificationService,
				workflowUserSettingsManager,
				workflowPermissionManager,
				userAccessor,
				taskServiceAccessor,
				awpTaskService,
	            contentEntityManager,
				localTaskServiceAccessor,
				comalaI18nBean
				);
		
	}			
}
