/*
 * Read access to migration analytics: the latest screen event, and the stored assessment for one
 * app key.
 */
package com.brineren.confluence.cloud.migration.service;

import com.brineren.confluence.cloud.migration.model.assessment.MigrationAppAssessmentInfo;
import com.brineren.confluence.cloud.migration.model.events.MigrationAnalyticsEvent;

public interface CloudMigrationAnalyticsService {

    MigrationAnalyticsEvent getLastScreenEventType();

    MigrationAppAssessmentInfo getAppAssessment(String appKey);
}
