/*
 * Extends the common analytics manager with cloud-migration data. It lets analytics be resolved
 * when the migration assessment is enabled, and appends migration stat fields after the ones the
 * superclass provides. The feature manager, the statistics manager and the timestamp lookup it
 * uses all come from CommonAnalyticsManager.
 */
package com.brineren.confluence.workflow.analytics;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.brineren.confluence.analytics.StatField;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.analytics.catalog.BandanaKeysCatalog;
import com.brineren.confluence.workflow.analytics.catalog.StatsCatalog;
import com.brineren.confluence.workflow.service.ApprovalsSearchService;
import com.brineren.confluence.workflow.stats.WorkflowStatisticsManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class ExtendedAnalyticsManager extends CommonAnalyticsManager {

    protected final CloudMigrationAnalyticsGatherer cloudMigrationAnalyticsGatherer;

    public ExtendedAnalyticsManager(BandanaManager bandanaManager, ConfluenceSidManager confluenceSidManager,
                                    SystemInformationService systemInformationService, PluginAccessor pluginAccessor, PluginLicenseManager pluginLicenseManager,
                                    SearchManager searchManager, ApprovalsSearchService approvalsSearchService, WorkflowsFeatureManager workflowsFeatureManager,
                                    WorkflowStatisticsManager workflowStatisticsManager, ReadAckInformationGatherer readAckInformationGatherer, ESignatureStatsGatherer eSignatureStatsGatherer,
                                    CloudMigrationAnalyticsGatherer cloudMigrationAnalyticsGatherer,
                                    UpgradeStatsGatherer upgradeStatsGatherer, SpaceManager spaceManager) {
        super(bandanaManager, confluenceSidManager, systemInformationService, pluginAccessor, pluginLicenseManager, searchManager, approvalsSearchService, spaceManager, workflowsFeatureManager, readAckInformationGatherer, eSignatureStatsGatherer, workflowStatisticsManager, upgradeStatsGatherer);
        this.cloudMigrationAnalyticsGatherer = cloudMigrationAnalyticsGatherer;
    }

    @Override
    public boolean canResolveAnalytics() {
        // The assessment flag counts only for the workflows app. For example, if the superclass
        // returns false and the assessment is enabled, a non-workflows app still yields false,
        // while the workflows app yields true.
        boolean migrationAssessmentEnabled = workflowStatisticsManager.isMigrationAssessmentEnabled();
        if (!workflowsFeatureManager.isWorkflowsApp()) {
            migrationAssessmentEnabled = false;
        }
        return super.canResolveAnalytics() || migrationAssessmentEnabled;
    }

    @Override
    protected StatField[] getExtendedStatFields() {
        List<StatField> fields = new ArrayList<>();
        if (workflowsFeatureManager.isWorkflowsApp()) {
            // The timestamp is read when the supplier runs, not when the field is built, and the
            // field is offered only for the workflows app.
            fields.add(new StatField(StatsCatalog.STAT_LATEST_MIGRATION_ASSESSMENT_TOOL_ACCESS, () -> getTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_MIGRATION_ASSESSMENT_TOOL_ACCESS)));
        }
        fields.addAll(cloudMigrationAnalyticsGatherer.getAnalyticsFields());
        StatField[] fieldsArray = fields.toArray(new StatField[0]);
        // ArrayUtils.addAll returns a new array in this order: the superclass fields, then the
        // migration-assessment field if it was added, then the cloud migration fields.
        return ArrayUtils.addAll(super.getExtendedStatFields(), fieldsArray);
    }
}
