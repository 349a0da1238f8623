/*
 * Builds a TaskMyWorkNotificationListener from the injected services and registers it with the
 * event publisher inside the constructor, so the listener receives events once this bean is
 * constructed. When Spring destroys the bean, destroy unregisters the same listener. The wrapper
 * keeps every dependency in protected fields, but the listener is given all of them except
 * bootstrapManager.
 */
package com.brineren.confluence.workflow.mywork.listener;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.adhoc.notification.AdhocNotificationService;
import com.brineren.confluence.workflow.WorkflowUserSettingsManager;
import com.brineren.confluence.workflow.mywork.AdhocInAppNotificationService;
import com.brineren.confluence.workflow.mywork.LocalTaskServiceAccessor;
import com.brineren.confluence.workflow.mywork.TaskServiceAccessor;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.workflow.TaskService;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Qualifier;

public class TaskMyWorkListenerWrapper implements DisposableBean
{

    protected final AdhocInAppNotificationService adhocInAppNotificationService;

    protected final EventPublisher eventPublisher;
    protected final AdhocNotificationService adhocNotificationService;
    protected final WorkflowUserSettingsManager workflowUserSettingsManager;
    protected final WorkflowPermissionManager workflowPermissionManager;
    protected final UserAccessor userAccessor;
    protected final TaskServiceAccessor taskServiceAccessor;
    protected final LocalTaskServiceAccessor localTaskServiceAccessor;
    /**
     * The workflow's own TaskService, separate from the mywork task services reached through the
     * two accessors.
     */
    protected final TaskService awpTaskService;
    protected final ContentEntityManager contentEntityManager;
    protected final SettingsManager settingsManager;
    protected final BootstrapManager bootstrapManager;

    /**
     * Package-private and non-final. It is assigned in the constructor and read by destroy to
     * unregister exactly the instance that was registered.
     */
    TaskMyWorkNotificationListener listener;

    /**
     * The Qualifier selects the Spring bean named contentEntityManager for that parameter. All
     * other parameters are resolved by type.
     */
    public TaskMyWorkListenerWrapper(
            EventPublisher eventPublisher,
            AdhocInAppNotificationService adhocInAppNotificationService,
            AdhocNotificationService adhocNotificationService,
            WorkflowUserSettingsManager workflowUserSettingsManager,
            WorkflowPermissionManager workflowPermissionManager,
            UserAccessor userAccessor,
            TaskServiceAccessor taskServiceAccessor,
            TaskService awpTaskService,
            @Qualifier("contentEntityManager") ContentEntityManager contentEntityManager,
            LocalTaskServiceAccessor localTaskServiceAccessor,
            SettingsManager settingsManager,
            BootstrapManager bootstrapManager
    )
    {
        this.adhocInAppNotificationService = adhocInAppNotificationService;
        this.eventPublisher = eventPublisher;
        this.adhocNotificationService = adhocNotificationService;
        this.workflowUserSettingsManager = workflowUserSettingsManager;
        this.workflowPermissionManager = workflowPermissionManager;
        this.userAccessor = userAccessor;
        this.taskServiceAccessor = taskServiceAccessor;
        this.awpTaskService = awpTaskService;
        this.contentEntityManager = contentEntityManager;
        this.localTaskServiceAccessor = localTaskServiceAccessor;
        this.settingsManager = settingsManager;
        this.bootstrapManager = bootstrapManager;
        // Created before registration so that the publisher only ever holds a fully constructed
        // listener. It receives eleven of the twelve dependencies, leaving out bootstrapManager.
        listener = new TaskMyWorkNotificationListener(eventPublisher, adhocInAppNotificationService, adhocNotificationService, workflowUserSettingsManager,
            workflowPermissionManager, userAccessor, taskServiceAccessor, awpTaskService, contentEntityManager, localTaskServiceAccessor,
            settingsManager);

        // Registering here ties the listener's lifetime to this bean: it begins with construction
        // and ends in destroy.
        eventPublisher.register(listener);
    }


    public void destroy() throws Exception
    {
        // Unregistering stops the publisher from delivering further events to the listener after
        // this bean is destroyed.
        if (listener != null)
        {
            eventPublisher.unregister(listener);
        }
    }
}
