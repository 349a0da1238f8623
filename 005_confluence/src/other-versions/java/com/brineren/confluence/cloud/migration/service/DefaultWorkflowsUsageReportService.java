/*
 * Builds one report row per workflow found in each space that has workflows. The usage accessor
 * lists those spaces, the workflow service supplies each space's workflows, and each workflow
 * becomes a row with a display type label and a cloud compatibility flag. Compatibility is found
 * by converting the workflow to JSON markup and passing it as a map to the translator. Any
 * translation message marks the workflow incompatible, and a failure leaves the flag null. Each
 * call builds a new list.
 */
package com.brineren.confluence.cloud.migration.service;

import com.brineren.confluence.cloud.migration.accessor.WorkflowsUsageAccessor;
import com.brineren.confluence.cloud.migration.accessor.model.WorkflowsUsageSpace;
import com.brineren.confluence.cloud.migration.service.model.WorkflowsUsageReport;
import com.brineren.confluence.translator.application.ServerWorkflowCommand;
import com.brineren.confluence.translator.domain.CloudTranslation;
import com.brineren.confluence.translator.domain.WorkflowTranslator;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;
import com.brineren.workflow.model.Workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultWorkflowsUsageReportService implements WorkflowsUsageReportService{
    private static final Logger log = LoggerFactory.getLogger(DefaultWorkflowsUsageReportService.class);

    private final WorkflowsUsageAccessor workflowsUsageAccessor;
    private final WorkflowService workflowService;
    private final WorkflowMarkupManager workflowMarkupManager;
    private final WorkflowTranslator workflowTranslator;

    public DefaultWorkflowsUsageReportService(
            WorkflowsUsageAccessor workflowsUsageAccessor,
            WorkflowService workflowService,
            WorkflowMarkupManager workflowMarkupManager,
            WorkflowTranslator workflowTranslator) {
        this.workflowsUsageAccessor = workflowsUsageAccessor;
        this.workflowService = workflowService;
        this.workflowMarkupManager = workflowMarkupManager;
        this.workflowTranslator = workflowTranslator;
    }

    @Override
    public List<WorkflowsUsageReport> getSpacesReport() {
        List<WorkflowsUsageReport> workflowsUsageReports = new ArrayList<>();
        List<WorkflowsUsageSpace> spacesWithWorkflows = workflowsUsageAccessor.getWorkflowsUsageBySpaces();
        // Rows are per workflow, not per space: spaces holding 2 and 0 workflows give 2 rows, and
        // the empty space adds none.
        for (WorkflowsUsageSpace spaceData : spacesWithWorkflows) {
            List<Workflow> workflowsInSpace = workflowService.getWorkflows(spaceData.getSpaceKey());
            if (!workflowsInSpace.isEmpty()) {
                workflowsUsageReports.addAll(workflowsInSpace.stream().map(spaceWorkflow -> {
                    //The space workflows are Confluence workflow implementations of the generic model
                    com.brineren.confluence.workflow.Workflow workflow = (com.brineren.confluence.workflow.Workflow) spaceWorkflow;
                    // The guard skips the getName() call entirely when debug logging is off.
                    if (log.isDebugEnabled()) {
                        log.debug("Space Name: {} Workflow name: {}",spaceData.getSpaceKey(), workflow.getName());
                    }
                    // The flag can be null here when translation failed, so consumers must treat
                    // it as three-state.
                    return WorkflowsUsageReport.builder()
                            .space(spaceData)
                            .workflow(workflow)
                            .type(parseWorkflowType(workflow.getType()))
                            .isCloudCompatible(validateCloudCompatibility(workflow))
                            .build();
                }).collect(Collectors.toList()));
            }
        }
        return workflowsUsageReports;
    }

    @Override
    public List<WorkflowsUsageReport> getPagesReport() {
        return null;
    }

    /**
     * Returns TRUE when the translation has no messages (null or empty list), FALSE when it has
     * any, and null when conversion or translation threw or gave no result.
     */
    private Boolean validateCloudCompatibility(com.brineren.confluence.workflow.Workflow workflow) {
        CloudTranslation cloudTranslation = null;
        try {
            String jsonWorkflowString = workflowMarkupManager.convertToJson(workflow);
            cloudTranslation = workflowTranslator.handle(ServerWorkflowCommand.builder()
                    .workflow(new JSONObject(jsonWorkflowString).toMap())
                    .build());
        } catch(Exception e) {
            // Only the message is logged, without a stack trace; the exception is swallowed so
            // that one bad workflow does not abort the whole report.
            log.error("Cloud Translation Error: {} ", e.getMessage());
        }
        if (Objects.isNull(cloudTranslation)) {
            return null;
        }
        // For example, a translation carrying one message yields false, and one with an empty
        // message list yields true.
        return Objects.isNull(cloudTranslation.getMessages()) || cloudTranslation.getMessages().isEmpty();
    }

    /**
     * Turns the enum into lowercase report labels, with LINKED_SPACE reported as "global"; any
     * other constant falls through to its enum name.
     */
    private String parseWorkflowType(com.brineren.confluence.workflow.Workflow.WorkflowType workflowType) {
        switch (workflowType) {
            case PAGE:
                return "page";
            case SPACE:
                return "space";
            case LINKED_SPACE:
                return "global";
            default:
                return workflowType.toString();
        }
    }
}
