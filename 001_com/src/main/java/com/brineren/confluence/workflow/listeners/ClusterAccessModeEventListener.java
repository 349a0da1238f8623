package com.brineren.confluence.workflow.listeners;

import com.atlassian.confluence.api.model.accessmode.AccessMode;
import com.atlassian.confluence.event.events.cluster.ClusterAccessModeEvent;
import com.atlassian.confluence.schedule.managers.ScheduledJobManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.spring.container.ContainerManager;
import com.brineren.confluence.util.WorkflowsListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <p>Enables or disables the workflows scheduled jobs when the cluster access mode changes.</p>
 *
 */
@Component
public class ClusterAccessModeEventListener extends WorkflowsListener {

    private static final Logger log = LoggerFactory.getLogger(ClusterAccessModeEventListener.class);
    /**
     * Looked up by bean name from the container once, when this listener is built.
     */
    private final ScheduledJobManager scheduledJobManager = (ScheduledJobManager) ContainerManager.getComponent("scheduledJobManager");
    /**
     * Every key here is wrapped in a JobId and follows the cluster access mode, so a job added to
     * this list is disabled in read-only mode and enabled again afterwards.
     */
    public static final String[] WORKFLOWS_SCHEDULES_JOBS_KEYS = new String[]{"workflowsPersistentQueueJobConfig"
            , "workflowExpirationJobConfig"
            , "overdueReadAckJobConfig"
            , "contentPropertyPersistenceJobConfig"
            , "jCPUpdaterJobConfig"
            , "stateRepositoryQueueJobConfig"
    };
    public static final String WORKFLOWS_SCHEDULE_JOBS_GROUP = "DEFAULT";


    public ClusterAccessModeEventListener(@ComponentImport EventPublisher eventPublisher) {
        super(eventPublisher);
    }

    @EventListener
    public void onClusterAccessMode(ClusterAccessModeEvent event) {
        toggleWorkflowsScheduledJobs(event.getAccessMode());
    }

    /**
     * Iterating over all Workflows Scheduled Jobs and calling scheduledJobManager's enable/disable method.
     *
     * @param accessMode
     */
    private void toggleWorkflowsScheduledJobs(AccessMode accessMode) {

        for (String scheduledJobKey : WORKFLOWS_SCHEDULES_JOBS_KEYS) {
            Object parameter = JobId.of(scheduledJobKey);
            Class parameterClass = JobId.class;
            // Only READ_ONLY disables; every other access mode enables all listed jobs.
            invokeJobManager(accessMode.equals(AccessMode.READ_ONLY) ? "disable" : "enable", parameterClass, parameter);
        }
    }

    /**
     * Invoking enable or disable method of scheduledJobManager .
     * Example : if we are trying to invoke disable method of scheduledJobManager then methodName = disable
     * and parameterClassType= JobId.class and parameter = JobId of scheduledJobKey.
     * Same way if we are trying to invoke enable method of scheduledJobManager then methodName = enable
     * and parameterClassType= JobId.class and parameter = JobId of scheduledJobKey.
     *
     * @param methodName
     * @param parameterClassType ClassType of parameter (JobId.class)
     * @param parameter          JobId of scheduledJobConfig
     */
    private void invokeJobManager(String methodName, Class parameterClassType, Object parameter) {
        Method method;
        try {
            // The method is resolved by name at run time, so methodName has to be "enable" or
            // "disable" taking a single JobId argument.
            method = ScheduledJobManager.class.getMethod(methodName, parameterClassType);
            method.invoke(scheduledJobManager, parameter);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            log.error("Error detected while invoking enable/disable in scheduledJobManager", e);
        }
    }

}
