/*
 * Extends the base analytics manager with plugin statistics drawn from three sources: the
 * publishing collector, the workflows-integration collector and a snapshots analytics service.
 * Spring injects the two collectors by qualifier name and then calls afterPropertiesSet, which
 * copies the stats-enabled setting from the statistics manager. When the base class asks for extra
 * fields, getExtendedStatFields gathers them into one array in a fixed order.
 */
package com.brineren.confluence.publishing.analytics;

import com.galdalin.confluence.snapshots.shared.service.contract.AnalyticsService;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.brineren.confluence.analytics.DefaultAnalyticsManager;
import com.brineren.confluence.analytics.StatField;
import com.brineren.confluence.publishing.analytics.collector.PublishingDataCollector;
import com.brineren.confluence.publishing.stats.PublishingStatisticsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Qualifier;

public class ExtendedAnalyticsManager extends DefaultAnalyticsManager implements InitializingBean {

    private final AnalyticsDataCollector publishingDataCollector;
    private final AnalyticsDataCollector workflowsIntegrationDataCollector;
    private final PublishingStatisticsManager publishingStatisticsManager;

    private final AnalyticsService snapshotsAnalyticsService;

    public ExtendedAnalyticsManager(final BandanaManager bandanaManager,
                                    final ConfluenceSidManager confluenceSidManager,
                                    final SystemInformationService systemInformationService,
                                    final PluginAccessor pluginAccessor,
                                    final PluginLicenseManager pluginLicenseManager,
                                    final SearchManager searchManager,
                                    @Qualifier("publishingDataCollector") AnalyticsDataCollector publishingDataCollector,
                                    @Qualifier("workflowsIntegrationDataCollector") AnalyticsDataCollector workflowsIntegrationDataCollector,
                                    PublishingStatisticsManager publishingStatisticsManager,
                                    AnalyticsService snapshotsAnalyticsService) {
        super(bandanaManager, confluenceSidManager, systemInformationService, pluginAccessor, pluginLicenseManager, searchManager);
        this.publishingDataCollector = publishingDataCollector;
        this.workflowsIntegrationDataCollector = workflowsIntegrationDataCollector;
        this.publishingStatisticsManager = publishingStatisticsManager;
        this.snapshotsAnalyticsService = snapshotsAnalyticsService;
    }

    @Override
    protected StatField[] getExtendedStatFields() {
        List<StatField> fields = new ArrayList<>();
        // Only the three timestamp stats are requested and LINKED_SPACES is left out, so building
        // these fields runs no database count query.
        fields.addAll(publishingDataCollector.getAnalyticsFields(Arrays.asList(PublishingDataCollector.LATEST_SPACE_PUBLISHED,
                PublishingDataCollector.LATEST_SPACE_COPIED, PublishingDataCollector.LATEST_PAGE_PUBLISHED)));
        // The no-argument form passes an empty filter, which this collector treats as all of its
        // stats.
        fields.addAll(workflowsIntegrationDataCollector.getAnalyticsFields());

        // Each map entry becomes one field named by its key, and its supplier returns the value
        // read now rather than doing a fresh lookup later.
        snapshotsAnalyticsService.getAll().forEach((k, v) -> {
            fields.add(new StatField(k, () -> v));
        });

        // The array holds the three publishing timestamps first, then the workflow stats, then the
        // snapshot entries in the map's iteration order.
        return fields.toArray(new StatField[0]);
    }

    @Override
    public void afterPropertiesSet() {
        // Without a statistics manager, the enabled flag stays as the base class set it.
        if (publishingStatisticsManager != null) {
            setEnabled(publishingStatisticsManager.isStatsEnabled());
        }
    }
}
