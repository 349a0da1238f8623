/*
 * Supplies two cloud-migration stat fields: this app's migration assessment status and the
 * timestamp of the latest migration screen event. Each field wraps a lambda, so the migration
 * service is queried when that field's processor runs, not when the list is built.
 */
package com.brineren.confluence.workflow.analytics;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.brineren.confluence.analytics.StatField;
import com.brineren.confluence.cloud.migration.model.assessment.MigrationAppAssessmentInfo;
import com.brineren.confluence.cloud.migration.model.events.MigrationAnalyticsEvent;
import com.brineren.confluence.cloud.migration.service.CloudMigrationAnalyticsService;

import java.util.ArrayList;
import java.util.List;

public class CloudMigrationAnalyticsGatherer {

    public static final String LATEST_CLOUD_MIGRATION_ACCESSED = "latestCloudMigrationAccess";
    public static final String STAT_CLOUD_MIGRATION_APP_ASSESSMENT = "cloudMigrationAppAssessment";
    private final CloudMigrationAnalyticsService cloudMigrationAnalyticsService;
    private final PluginLicenseManager pluginLicenseManager;

    public CloudMigrationAnalyticsGatherer(CloudMigrationAnalyticsService cloudMigrationAnalyticsService, PluginLicenseManager pluginLicenseManager) {
        this.cloudMigrationAnalyticsService = cloudMigrationAnalyticsService;
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public List<StatField> getAnalyticsFields() {
        final List<StatField> fields = new ArrayList<>();
        // Fields are returned in a fixed order: assessment first, then last access.
        fields.add(retrieveAppAssessmentInfo());
        fields.add(retrieveLatestCloudMigrationAccess());
        return fields;
    }

    private StatField retrieveAppAssessmentInfo() {
        return new StatField(STAT_CLOUD_MIGRATION_APP_ASSESSMENT, () -> obtainCloudAppAssessment());
    }

    private StatField retrieveLatestCloudMigrationAccess() {
        return new StatField(LATEST_CLOUD_MIGRATION_ACCESSED, () -> obtainCloudAnalyticsEventTimestamp());
    }

    private Long obtainCloudAnalyticsEventTimestamp() {
        MigrationAnalyticsEvent migrationAnalyticsEvent = cloudMigrationAnalyticsService.getLastScreenEventType();
        if (migrationAnalyticsEvent != null) {
            return migrationAnalyticsEvent.getEventTimestamp();
        }
        // When no event has been recorded, 0 is reported instead of null, so consumers always get
        // a number.
        return 0L;
    }

    private String obtainCloudAppAssessment() {
        // The assessment is looked up by this plugin's own key from the license manager.
        MigrationAppAssessmentInfo migrationAppAssessmentInfo = cloudMigrationAnalyticsService.getAppAssessment(pluginLicenseManager.getPluginKey());

        if (migrationAppAssessmentInfo != null) {
            return migrationAppAssessmentInfo.getAssessmentStatus();
        }
        // "---" is the placeholder these analytics classes use when a value is unavailable.
        return "---";
    }
}
