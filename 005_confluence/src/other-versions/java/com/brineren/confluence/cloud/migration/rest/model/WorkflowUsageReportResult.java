/*
 * Wraps the list of workflow usage rows returned by the workflow usage report endpoint. Lombok
 * supplies accessors, builder and constructors, and Jackson reads fields directly.
 */
package com.brineren.confluence.cloud.migration.rest.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.codehaus.jackson.annotate.JsonAutoDetect;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class WorkflowUsageReportResult {

    private List<WorkflowsUsageReportDTO> workflowReports;
}
