package com.brineren.confluence.workflow.accesor.entity;

import com.brineren.confluence.cloud.migration.tasks.MigrationTaskStatus;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A space whose activity or metadata export for the cloud migration has not completed, with the
 * status of its export task.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ContentActivityCSVWorkflowRecord {
    private String spaceKey;
    private String spaceName;
    private MigrationTaskStatus status;
}
