package com.brineren.confluence.cloud.migration.entity.assessment;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The migration assessment status of an app, as stored by the migration assistant.
 */
@Data
@AllArgsConstructor
public class AppAssessmentRecord {
    private String appKey;
    private String assessmentStatus;
}
