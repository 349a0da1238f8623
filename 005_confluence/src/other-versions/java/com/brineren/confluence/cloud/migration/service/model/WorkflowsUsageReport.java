/*
 * One report row: a space's usage data, one of its workflows, a type label and a nullable
 * compatibility flag, with Lombok-generated builder and accessors.
 */
package com.brineren.confluence.cloud.migration.service.model;

import com.brineren.confluence.cloud.migration.accessor.model.WorkflowsUsageSpace;
import com.brineren.confluence.workflow.Workflow;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class WorkflowsUsageReport {
    WorkflowsUsageSpace space;
    Workflow workflow;
    String type;
    Boolean isCloudCompatible;
}
