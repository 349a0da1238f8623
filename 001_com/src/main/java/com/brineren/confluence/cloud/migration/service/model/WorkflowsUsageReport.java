/*
 * Carries one report row: the space, one workflow, its type label and a nullable cloud
 * compatibility flag.
 */
package com.brineren.confluence.cloud.migration.service.model;

import com.brineren.confluence.cloud.migration.accessor.model.WorkflowsUsageSpace;
import com.brineren.confluence.workflow.Workflow;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class WorkflowsUsageReport {

  WorkflowsUsageSpace space;
  Workflow workflow;
  String type;
  Boolean isCloudCompatible;

  /**
   * The builder calls this constructor with the fields in declared order.
   */
  WorkflowsUsageReport(
    WorkflowsUsageSpace space,
    Workflow workflow,
    String type,
    Boolean isCloudCompatible
  ) {
    this.space = space;
    this.workflow = workflow;
    this.type = type;
    this.isCloudCompatible = isCloudCompatible;
  }
}
