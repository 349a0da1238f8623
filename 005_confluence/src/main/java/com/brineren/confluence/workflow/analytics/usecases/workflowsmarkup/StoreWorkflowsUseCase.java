/*
 * Stores the JSON form of a workflow under a key built from its name and space, only while the
 * workflows app feature is on. Later calls for the same key keep the copy stored first.
 */
package com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup;

import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.contracts.WorkflowsStoreGateway;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;

import org.apache.commons.lang3.StringUtils;

public class StoreWorkflowsUseCase {
    private final WorkflowsStoreGateway<String, String> workflowsStoreGateway;
    private final WorkflowMarkupManager workflowMarkupManager;
    private final WorkflowsFeatureManager workflowsFeatureManager;


    public StoreWorkflowsUseCase(WorkflowsStoreGateway<String, String> workflowsStoreGateway,
                                 WorkflowMarkupManager workflowMarkupManager,
                                 WorkflowsFeatureManager workflowsFeatureManager) {
        this.workflowsStoreGateway = workflowsStoreGateway;
        this.workflowMarkupManager = workflowMarkupManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
    }

    public void create(Workflow workflow) {
        if(workflow != null && workflowsFeatureManager.isWorkflowsApp()) {
            String workflowId = getUniqueKey(workflow.getName(), workflow.getContainerSpaceKey());
            // The key is checked before anything else, so an existing entry is left as it is and
            // the JSON is built only when it will be stored.
            if (!workflowsStoreGateway.keyExist(workflowId)) {
                String workflowJson = workflowMarkupManager.convertToJson(workflow);
                workflowsStoreGateway.persist(workflowId, workflowJson);
            }
        }
    }

    /**
     * Joins name and space with _, using 0 for a blank or null space. Review and DOC give
     * Review_DOC; Review and null give Review_0. A null name makes the StringBuilder constructor
     * throw.
     */
    public String getUniqueKey(String workflowName, String workflowSpace) {
        return new StringBuilder(workflowName).append("_").append(StringUtils.defaultIfBlank(workflowSpace, "0")).toString();
    }
}
