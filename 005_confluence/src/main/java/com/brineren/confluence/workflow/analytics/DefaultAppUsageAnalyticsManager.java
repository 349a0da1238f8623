/*
 * Produces an app-usage snapshot as a map from stat name to value. The default field set defined
 * here covers the current time, the app name, license size and type, and the bundle version. The
 * inherited getStatFields supplies the fields. getAppUsageStats runs each field's processor at
 * call time, so every call reflects live license and manifest state. The constructor forwards most
 * collaborators to ExtendedAnalyticsManager and keeps the e-signature gatherer for its own use.
 */
package com.brineren.confluence.workflow.analytics;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.brineren.confluence.analytics.StatField;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.analytics.usecases.appsusagesharing.contracts.AppUsageAnalyticsManager;
import com.brineren.confluence.workflow.service.WorkflowSearchService;
import com.brineren.confluence.workflow.stats.WorkflowStatisticsManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Manifest;

public class DefaultAppUsageAnalyticsManager extends ExtendedAnalyticsManager implements AppUsageAnalyticsManager {

    protected final ReadAckInformationGatherer readAckInformationGatherer;
    protected final ESignatureStatsGatherer eSignatureStatsGatherer;

    public DefaultAppUsageAnalyticsManager(BandanaManager bandanaManager, ConfluenceSidManager confluenceSidManager, SystemInformationService systemInformationService, PluginAccessor pluginAccessor, PluginLicenseManager pluginLicenseManager, SearchManager searchManager, WorkflowSearchService approvalsSearchService, WorkflowsFeatureManager workflowsFeatureManager, WorkflowStatisticsManager workflowStatisticsManager, ReadAckInformationGatherer readAckInformationGatherer, ESignatureStatsGatherer eSignatureStatsGatherer, SpaceManager spaceManager, UpgradeStatsGatherer upgradeStatsGatherer) {
        super(bandanaManager, confluenceSidManager,
                systemInformationService,
                pluginAccessor,
                pluginLicenseManager,
                searchManager,
                approvalsSearchService,
                workflowsFeatureManager,
                workflowStatisticsManager,
                readAckInformationGatherer);
        // The read-ack gatherer is also passed to the superclass; these protected copies give
        // subclasses direct access.
        this.readAckInformationGatherer = readAckInformationGatherer;
        this.eSignatureStatsGatherer = eSignatureStatsGatherer;

    }

    @Override
    public Map<String, Object> getAppUsageStats() {
        // A new map is built for each call, so callers never share or mutate a cached result.
        Map<String, Object> valuesMap = new HashMap<>();

        Arrays.stream(getStatFields()).forEach(f -> {
            // Processors run in array order; if two fields share a name, the later value
            // overwrites the earlier one in the map.
            valuesMap.put(f.getName(), f.getProcessor().execute());
        });
        return valuesMap;
    }

    @Override
    protected StatField[] getDefaultStatFields() {
        // The timestamp is taken in epoch milliseconds at the moment the field is evaluated.
        return new StatField[]{
                new StatField("timestamp", () -> new Date().getTime()),
                new StatField("app", () -> getFriendApps().entrySet().stream()
                        .filter(entry -> entry.getKey().equals(pluginLicenseManager.getPluginKey()))
                        .findFirst()
                        .map(Map.Entry::getValue)
                        .orElse("---")),
                new StatField("pluginLicenseSize", () -> {
                    // Three outcomes are kept distinct: -1 when no license is installed, 0 when a
                    // license has no edition, and otherwise the edition value itself.
                    if (pluginLicenseManager.getLicense().isDefined()) {
                        return pluginLicenseManager.getLicense().get().getEdition().getOrElse(0);
                    } else {
                        return -1;
                    }
                }),
                new StatField("pluginLicenseType", () -> {
                    // Check order matters: a valid evaluation license reports EVALUATION, not
                    // PAID. A defined license that is neither valid nor carries an error falls
                    // through to INVALID, as does no license at all.
                    if (pluginLicenseManager.getLicense().isDefined()) {
                        PluginLicense license = pluginLicenseManager.getLicense().get();
                        if (license.isEvaluation()) {
                            return "EVALUATION";
                        } else if (license.isValid()) {
                            return "PAID";
                        } else if (license.getError().isDefined()) {
                            return "ERROR";
                        }
                    }
                    return "INVALID";
                }),
                new StatField("version", () -> {
                    // The manifest is read through this class's class loader, which returns the
                    // first META-INF/MANIFEST.MF it finds. Bundle-Version is the OSGi version
                    // header; getValue returns null if the header is absent, and an I/O failure
                    // yields "---".
                    try (InputStream manifestStream = getClass().getClassLoader().getResourceAsStream("META-INF/MANIFEST.MF")) {
                        Manifest manifest = new Manifest(manifestStream);
                        return manifest.getMainAttributes().getValue("Bundle-Version");
                    } catch (IOException e) {
                        return "---";
                    }
                })
        };
    }
}
