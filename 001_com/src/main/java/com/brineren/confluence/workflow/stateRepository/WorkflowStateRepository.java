/*
 * Contract for storing, reading and clearing workflow state names, either for one space identified
 * by its key or for the whole instance.
 */
package com.brineren.confluence.workflow.stateRepository;

import com.brineren.confluence.states.model.StatesContainer;

import java.util.List;

public interface WorkflowStateRepository {
    void setInstanceStateNames(StatesContainer statesContainer);

    void setSpaceKeyStateNames(StatesContainer statesContainer, String spaceKey);

    List<String> getStateNames(String spaceKey);

    void removeInstanceStateNames();

    void removeSpaceStateNames(String spaceKey);
}
