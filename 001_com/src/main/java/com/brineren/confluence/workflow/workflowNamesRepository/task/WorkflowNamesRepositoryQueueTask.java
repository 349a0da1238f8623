/*
 * Queue task that records one workflow name in the workflow names repository when it is executed.
 */
package com.brineren.confluence.workflow.workflowNamesRepository.task;

import com.atlassian.core.task.Task;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.workflowNamesRepository.WorkflowNamesRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowNamesRepositoryQueueTask implements Task {

    private final static Logger log = LoggerFactory.getLogger(WorkflowNamesRepositoryQueueTask.class);

    /**
     * The only state the task holds; the repository is not stored on it.
     */
    private final String workflowName;

    public WorkflowNamesRepositoryQueueTask(final String workflowName){
        this.workflowName = workflowName;
    }

    @Override
    public void execute() throws Exception {
        final WorkflowNamesRepository workflowNamesRepository = getWorkflowNameRepository();

        log.debug("Saving workflow names in bandana for the instance");
        workflowNamesRepository.addWorkflowName(workflowName);
    }

    private WorkflowNamesRepository getWorkflowNameRepository() {
        // Resolved from PluginContainerManager on each execute call rather than injected, so
        // building the task needs only the name.
        return PluginContainerManager.getComponent(WorkflowNamesRepository.class);
    }
}
