/*
 * Builds the list of view rows for one space. It fetches that space's workflows from
 * WorkflowService and copies each workflow's name, markup, active flag, type, labels and
 * label-inversion flag into a SpaceWorkflowInstance, together with the space's name and key. Each
 * call returns a new ArrayList in the order the service returned the workflows. A space with no
 * workflows yields an empty list.
 */
package com.brineren.confluence.workflow.spaceworkflows;

import com.atlassian.confluence.api.model.content.Space;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflow.model.SpaceWorkflowInstance;
import com.brineren.workflow.model.Workflow;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultSpaceWorkflowsService implements SpaceWorkflowsService {
    private static final Logger log = LoggerFactory.getLogger(DefaultSpaceWorkflowsService.class);
    private final WorkflowService workflowService;

    public DefaultSpaceWorkflowsService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    @Override
    public List<SpaceWorkflowInstance> getSpaceWorkflowsBySpace(Space space) {
        List<SpaceWorkflowInstance> result = new ArrayList<>();

        //all space workflows
        List<Workflow> spaceWorkflows = workflowService.getWorkflows(space.getKey());
        // The early return hands back the still-empty result after a debug log; the loop below
        // would give the same empty list.
        if (spaceWorkflows.isEmpty()) {
            log.debug("No space workflows found for space {}", space.getKey());
            return result;
        }

        //maps workflow entity to a view DTO and adds it into the resulting List<SpaceWorkflows>
        for (Workflow workflow : spaceWorkflows) {
            // The cast requires every returned element to be the Confluence Workflow subtype,
            // which provides the markup, type and label getters used below.
            com.brineren.confluence.workflow.Workflow spaceWorkflow = (com.brineren.confluence.workflow.Workflow) workflow;

            SpaceWorkflowInstance spaceWorkflowInstance = SpaceWorkflowInstance
                    .builder()
                    .spaceName(space.getName())
                    .spaceKey(space.getKey())
                    .workflowName(spaceWorkflow.getName())
                    .markup(spaceWorkflow.getWorkflowMarkup())
                    .isActive(spaceWorkflow.isActive())
                    .workflowType(spaceWorkflow.getType())
                    .labels(spaceWorkflow.getLabels())
                    .isInvertLabels(spaceWorkflow.isInvertLabels())
                    .build();

            // Rows are added in the service's order, one per workflow, so duplicates from the
            // service are kept.
            result.add(spaceWorkflowInstance);
        }

        return result;
    }
}
