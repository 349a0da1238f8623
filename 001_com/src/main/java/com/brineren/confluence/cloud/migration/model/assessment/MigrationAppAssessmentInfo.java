package com.brineren.confluence.cloud.migration.model.assessment;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The migration assessment of an app: its key and assessment status.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MigrationAppAssessmentInfo {
    private String appKey;
    private String assessmentStatus;
}
