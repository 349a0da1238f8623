/*
 * One flat JSON row of the workflow usage report, pairing a space with a workflow, its report type
 * and whether it is cloud compatible. Rows are built through the Lombok builder.
 */
package com.brineren.confluence.cloud.migration.rest.model;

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
public class WorkflowsUsageReportDTO {

    private String spaceName;

    private String spaceKey;

    private String workflowName;

    private String workflowId;

    private String type;

    private Boolean cloudCompatible;
}
