/*
 * Reads migration analytics records through two independent accessors and maps each record into a
 * model object. Neither method throws. Each returns null when no record exists or when the lookup
 * or mapping fails, and the failure is logged at error level. App assessments also return null for
 * a null or empty key. Callers must null-check results instead of catching exceptions.
 */
package com.brineren.confluence.cloud.migration.service;

import com.brineren.confluence.cloud.migration.accessor.assessment.DefaultMigrationAppAssessmentAccessor;
import com.brineren.confluence.cloud.migration.accessor.events.DefaultMigrationAnalyticsEventAccessor;
import com.brineren.confluence.cloud.migration.entity.assessment.AppAssessmentRecord;
import com.brineren.confluence.cloud.migration.entity.events.AnalyticsEventRecord;
import com.brineren.confluence.cloud.migration.mapper.assessment.MigrationAppAssessmentMapper;
import com.brineren.confluence.cloud.migration.mapper.events.MigrationAnalyticsEventMapper;
import com.brineren.confluence.cloud.migration.model.assessment.MigrationAppAssessmentInfo;
import com.brineren.confluence.cloud.migration.model.events.MigrationAnalyticsEvent;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCloudMigrationAnalyticsService implements CloudMigrationAnalyticsService {

    private static final Logger log = LoggerFactory.getLogger(DefaultCloudMigrationAnalyticsService.class);

    /**
     * Source of event records, looked up by an event-type string.
     */
    private final DefaultMigrationAnalyticsEventAccessor defaultMigrationAnalyticsEventAccessor;
    private final DefaultMigrationAppAssessmentAccessor defaultMigrationAppAssessmentAccessor;

    public DefaultCloudMigrationAnalyticsService(
            DefaultMigrationAnalyticsEventAccessor defaultMigrationAnalyticsEventAccessor,
            DefaultMigrationAppAssessmentAccessor defaultMigrationAppAssessmentAccessor) {
        this.defaultMigrationAnalyticsEventAccessor = defaultMigrationAnalyticsEventAccessor;
        this.defaultMigrationAppAssessmentAccessor = defaultMigrationAppAssessmentAccessor;
    }

    @Override
    public MigrationAnalyticsEvent getLastScreenEventType() {
        // Stays null if no record is found or if any step below throws.
        MigrationAnalyticsEvent migrationAnalyticsEvent = null;
        try {
            AnalyticsEventRecord analyticsEventRecord = defaultMigrationAnalyticsEventAccessor
                    .getLatestMigEventByEventType(MigrationAnalyticsEvent.CloudMigEvent.SCREEN.toString());
            if(analyticsEventRecord != null) {
                migrationAnalyticsEvent = MigrationAnalyticsEventMapper.fromRecordToModel(analyticsEventRecord);
            }
        } catch (Exception e) {
            log.error("There has been an error getting the screen analytic event", e);
        }
        return migrationAnalyticsEvent;
    }

    @Override
    public MigrationAppAssessmentInfo getAppAssessment(String appKey) {
        MigrationAppAssessmentInfo migrationAppAssessmentInfo = null;
        // StringUtils.isEmpty is true for null and "", so both skip the lookup and return null; a
        // blank " " is not empty and is still looked up.
        if (!StringUtils.isEmpty(appKey)) {
            try {
                AppAssessmentRecord appAssessmentRecord = defaultMigrationAppAssessmentAccessor.getAppAssessment(appKey);
                if (appAssessmentRecord != null) {
                    migrationAppAssessmentInfo = MigrationAppAssessmentMapper.fromRecordToModel(appAssessmentRecord);
                }
            } catch (Exception e) {
                log.error("There has been an error getting the app assessment", e);
            }
        }
        return migrationAppAssessmentInfo;
    }
}
