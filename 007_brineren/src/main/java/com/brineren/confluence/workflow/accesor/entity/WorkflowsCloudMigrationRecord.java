/*
 * Per-space summary of workflow usage and cloud compatibility, with Lombok-generated accessors,
 * builder and constructors.
 */
package com.brineren.confluence.workflow.accesor.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WorkflowsCloudMigrationRecord {
    private String spaceKey;
    private String spaceName;
    private boolean hasSpaceWorkflows;
    private boolean hasPageWorkflows;
    /**
     * Lombok drops the is prefix here, giving isCloudCompatible() and setCloudCompatible().
     */
    private boolean isCloudCompatible;
}
