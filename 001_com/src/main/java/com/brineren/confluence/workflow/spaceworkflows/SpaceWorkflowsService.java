/*
 * Contract for listing the workflows configured in a given space as SpaceWorkflowInstance view
 * objects.
 */
package com.brineren.confluence.workflow.spaceworkflows;

import com.atlassian.confluence.api.model.content.Space;
import com.brineren.confluence.workflow.model.SpaceWorkflowInstance;

import java.util.List;

public interface SpaceWorkflowsService {
    List<SpaceWorkflowInstance> getSpaceWorkflowsBySpace(Space space);
}
