/*
 * Builds the per-space workflow usage report behind the migration REST resource. getSpacesReport
 * takes the spaces listed by WorkflowsUsageAccessor and loads each space's workflows from
 * WorkflowService. It turns each workflow into one WorkflowsUsageReport row holding the space
 * data, the workflow, a lower-case type label and a cloud compatibility flag. Compatibility is
 * found by converting the workflow to JSON markup and running it through WorkflowTranslator.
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
import org.springframework.stereotype.Component;

@Component("cloudWorkflowsUsageReportService")
public class DefaultWorkflowsUsageReportService implements WorkflowsUsageReportService {

  private final static Logger log = LoggerFactory.getLogger(
    DefaultWorkflowsUsageReportService.class
  );

  private final WorkflowsUsageAccessor workflowsUsageAccessor;
  private final WorkflowService workflowService;
  private final WorkflowMarkupManager workflowMarkupManager;
  private final WorkflowTranslator workflowTranslator;


  public DefaultWorkflowsUsageReportService(
    WorkflowsUsageAccessor workflowsUsageAccessor,
    WorkflowService workflowService,
    WorkflowMarkupManager workflowMarkupManager,
    WorkflowTranslator workflowTranslator
  ) {
    this.workflowsUsageAccessor = workflowsUsageAccessor;
    this.workflowService = workflowService;
    this.workflowMarkupManager = workflowMarkupManager;
    this.workflowTranslator = workflowTranslator;
  }

  @Override
  public List<WorkflowsUsageReport> getSpacesReport() {
    List<WorkflowsUsageReport> workflowsUsageReports = new ArrayList<>();
    List<WorkflowsUsageSpace> spacesWithWorkflows = workflowsUsageAccessor.getWorkflowsUsageBySpaces();
    for(WorkflowsUsageSpace spaceData: spacesWithWorkflows) {
      // Workflows are loaded per space key, so a space with three workflows adds three rows.
      List<Workflow> workflowsInSpace = workflowService.getWorkflows(spaceData.getSpaceKey());
      // A space with no workflows adds nothing and is skipped before any stream work.
      if(workflowsInSpace.isEmpty()){
        continue;
      }
      workflowsUsageReports.addAll(workflowsInSpace.stream()
              .map(spaceWorkflow -> {
                // The cast expects each workflow from WorkflowService to be this confluence
                // Workflow class. Any other implementation raises ClassCastException, which
                // propagates out of getSpacesReport.
                com.brineren.confluence.workflow.Workflow workflow = (com.brineren.confluence.workflow.Workflow) spaceWorkflow;
                if(log.isDebugEnabled()){
                  log.debug("Space Name: {} Workflow name: {}", spaceData.getSpaceKey(), workflow.getName());
                }
               return WorkflowsUsageReport
                  .builder()
                  .space(spaceData)
                  .workflow(workflow)
                  .type(parseWorkflowType(workflow.getType()))
                  .isCloudCompatible(validateCloudCompatibility(workflow))
                  .build();
              }).collect(Collectors.toList()));
    }
    return workflowsUsageReports;
  }

  @Override
  public List<WorkflowsUsageReport> getPagesReport() {
    //TODO: Add handler
    return null;
  }

  /**
   * Returns one of three states: null when conversion or translation throws (the error is logged
   * and swallowed) or yields no translation, true when the translation has no messages, and false
   * otherwise. For example, a translation carrying two messages gives false.
   */
  private Boolean validateCloudCompatibility(com.brineren.confluence.workflow.Workflow workflow) {
    CloudTranslation cloudTranslation = null;
    try {
      String jsonWorkflowString = workflowMarkupManager.convertToJson(workflow);
      // The JSON string from the markup manager is parsed with org.json into a Map, the form the
      // translator command's workflow field takes.
      cloudTranslation = workflowTranslator.handle(ServerWorkflowCommand.builder().workflow(new JSONObject(jsonWorkflowString).toMap()).build());
    } catch (Exception e) {
      log.error("Cloud Translation Error: {} ", e.getMessage());
    }
    if(Objects.isNull(cloudTranslation)){
      return null;
    }
    return Objects.isNull(cloudTranslation.getMessages()) || cloudTranslation.getMessages().isEmpty();
  }

  /**
   * Maps the enum to the label sent to clients: PAGE becomes page, SPACE becomes space and
   * LINKED_SPACE becomes global. Any other constant falls back to its toString, and a null type
   * throws NullPointerException at the switch.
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
