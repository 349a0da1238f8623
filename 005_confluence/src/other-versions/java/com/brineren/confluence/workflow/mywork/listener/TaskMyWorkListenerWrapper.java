/*
 * Builds the mywork task notification listener from its collaborators. The constructor stores most
 * of the injected dependencies in protected final fields and immediately creates a
 * TaskMyWorkNotificationListener from the same values, so each wrapper holds one listener from
 * construction on. EventPublisher and ComalaI18nBean are passed to the listener but not kept,
 * while bootstrapManager is kept but not passed on.
 */
package com.brineren.confluence.workflow.mywork.listener;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.adhoc.notification.AdhocNotificationService;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.workflow.WorkflowUserSettingsManager;
import com.brineren.confluence.workflow.mywork.AdhocInAppNotificationService;
import com.brineren.confluence.workflow.mywork.LocalTaskServiceAccessor;
import com.brineren.confluence.workflow.mywork.TaskServiceAccessor;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.workflow.TaskService;

import org.springframework.beans.factory.annotation.Qualifier;

public class TaskMyWorkListenerWrapper {

	protected final AdhocInAppNotificationService adhocInAppNotificationService;
	protected final AdhocNotificationService adhocNotificationService;
	protected final WorkflowUserSettingsManager workflowUserSettingsManager;
	protected final WorkflowPermissionManager workflowPermissionManager;
	protected final UserAccessor userAccessor;
	protected final TaskServiceAccessor taskServiceAccessor;
	protected final LocalTaskServiceAccessor localTaskServiceAccessor;	
    /**
     * This is the workflow's com.brineren.workflow.TaskService, not the mywork TaskService
     * reached through taskServiceAccessor.
     */
    protected final TaskService awpTaskService;
    protected final ContentEntityManager contentEntityManager;
    protected final BootstrapManager bootstrapManager;

	/**
	 * Package-private and not final; it holds the listener created in the constructor.
	 */
	TaskMyWorkNotificationListener listener;
		
	public TaskMyWorkListenerWrapper (final EventPublisher eventPublisher,
			final AdhocInAppNotificationService adhocInAppNotificationService, 
			final AdhocNotificationService adhocNotificationService,
			final WorkflowUserSettingsManager workflowUserSettingsManager,
			final WorkflowPermissionManager workflowPermissionManager,
			final UserAccessor userAccessor,
			final TaskServiceAccessor taskServiceAccessor,
			final TaskService awpTaskService,
			final @Qualifier("contentEntityManager") ContentEntityManager contentEntityManager, 
			final LocalTaskServiceAccessor localTaskServiceAccessor,
			final BootstrapManager bootstrapManager,
			final ComalaI18nBean comalaI18nBean) {
		
		// These fields are assigned before the listener is built, but the listener receives the
		// constructor parameters directly rather than reading these fields.
		this.adhocInAppNotificationService = adhocInAppNotificationService;
		this.adhocNotificationService = adhocNotificationService;
		this.workflowUserSettingsManager = workflowUserSettingsManager;
		this.workflowPermissionManager = workflowPermissionManager;
		this.userAccessor = userAccessor;
		this.taskServiceAccessor = taskServiceAccessor;
		this.awpTaskService = awpTaskService;
		this.contentEntityManager = contentEntityManager;
		this.localTaskServiceAccessor = localTaskServiceAccessor;
		this.bootstrapManager = bootstrapManager;
		// The listener receives the constructor's arguments in the same order with
		// bootstrapManager left out, so comalaI18nBean follows localTaskServiceAccessor directly.
		this.listener = new TaskMyWorkNotificationListener(eventPublisher, adhocInAppNotificationService, adhocNotificationService, workflowUserSettingsManager, workflowPermissionManager, userAccessor, taskServiceAccessor, awpTaskService, contentEntityManager, localTaskServiceAccessor, comalaI18nBean);
	}
}
