/*
 * Queued task that records the state names of one StatesContainer in the state repository, first
 * for the given space and then at instance level. The repository is fetched from
 * PluginContainerManager when the task runs rather than held in a field, so only the container and
 * the key are kept in the task.
 */
package com.brineren.confluence.workflow.stateRepository.task;

import com.atlassian.core.task.Task;
import com.brineren.confluence.states.model.StatesContainer;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.stateRepository.WorkflowStateRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateRepositoryQueueTask implements Task {
    private static final Logger log = LoggerFactory.getLogger(StateRepositoryQueueTask.class);

    private StatesContainer statesContainer;
    private String spaceKey;

    public StateRepositoryQueueTask(StatesContainer statesContainer, String spaceKey) {
        this.statesContainer = statesContainer;
        this.spaceKey = spaceKey;
    }

    @Override
    public void execute() throws Exception {
        WorkflowStateRepository workflowStateRepository = getWorkflowStateRepository();

        log.debug("Saving state names in bandana for space " + spaceKey);
        // Both writes merge with the names already stored, so the instance entry accumulates names
        // from every space whose task runs. With a null spaceKey, both calls write the instance
        // entry.
        workflowStateRepository.setSpaceKeyStateNames(statesContainer, spaceKey);
        workflowStateRepository.setInstanceStateNames(statesContainer);
    }

    private WorkflowStateRepository getWorkflowStateRepository() {
        return PluginContainerManager.getComponent(WorkflowStateRepository.class);
    }
}
