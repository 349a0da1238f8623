/*
 * One row of the workflow usage report: the space, the workflow and whether it is
 * cloud-compatible. Lombok provides the builder and constructors, and both Jackson annotation sets
 * read the private fields.
 */
package com.brineren.confluence.cloud.migration.rest.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@org.codehaus.jackson.annotate.JsonAutoDetect(fieldVisibility = org.codehaus.jackson.annotate.JsonAutoDetect.Visibility.ANY)
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class WorkflowsUsageReportDTO {

    private String spaceName;
    private String spaceKey;
    private String workflowName;
    private String workflowId;
    private String type;
    /**
     * Boxed Boolean, so a row can leave compatibility unknown as null.
     */
    private Boolean cloudCompatible;
}
