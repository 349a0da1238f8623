/*
 * Wraps the list of per-workflow usage rows sent as a REST result. Both the Jackson 2 and the
 * legacy codehaus annotations expose private fields, so either mapper serializes them without
 * getters.
 */
package com.brineren.confluence.cloud.migration.rest.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@org.codehaus.jackson.annotate.JsonAutoDetect(fieldVisibility = org.codehaus.jackson.annotate.JsonAutoDetect.Visibility.ANY)
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class WorkflowUsageReportResult {
    private List<WorkflowsUsageReportDTO> workflowReports;
}
