/*
 * Analytics manager variant that is always enabled and offers no disable toggle. resolveAnalytics
 * evaluates every stat field and verifies the mandatory app SEN, host SEN and timestamp fields. It
 * then adds an encrypted token built from those three values and stores the whole map in Bandana
 * under BANDANA_STATS_KEY. Its default field set swaps the license size and type stats of the
 * usage manager for the two support entitlement numbers. resolveAnalytics depends on them being
 * present.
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
import com.atlassian.upm.api.util.Option;
import com.brineren.confluence.analytics.StatField;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.analytics.catalog.StatsCatalog;
import com.brineren.confluence.workflow.service.WorkflowSearchService;
import com.brineren.confluence.workflow.stats.WorkflowStatisticsManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvaluationAnalyticsManager extends ExtendedAnalyticsManager {

    private static final Logger log = LoggerFactory.getLogger(EvaluationAnalyticsManager.class);


    public EvaluationAnalyticsManager(BandanaManager bandanaManager, ConfluenceSidManager confluenceSidManager, SystemInformationService systemInformationService, PluginAccessor pluginAccessor, PluginLicenseManager pluginLicenseManager, SearchManager searchManager, WorkflowStatisticsManager workflowStatisticsManager, ReadAckInformationGatherer readAckInformationGatherer, WorkflowSearchService approvalsSearchService, WorkflowsFeatureManager workflowsFeatureManager, ESignatureStatsGatherer eSignatureStatsGatherer, SpaceManager spaceManager, UpgradeStatsGatherer upgradeStatsGatherer) {
        super(bandanaManager, confluenceSidManager, systemInformationService, pluginAccessor, pluginLicenseManager, searchManager, approvalsSearchService, workflowsFeatureManager,
                workflowStatisticsManager, readAckInformationGatherer);
    }

    @Override
    public StatField[] getDefaultStatFields() {
        // These defaults must keep the timestamp and both SEN fields; without them
        // resolveAnalytics throws before anything is stored.
        return new StatField[]{
                new StatField("timestamp", () -> new Date().getTime()),
                new StatField("app", () -> getFriendApps().entrySet().stream()
                        .filter(entry -> entry.getKey().equals(pluginLicenseManager.getPluginKey()))
                        .findFirst()
                        .map(Map.Entry::getValue)
                        .orElse("---")),
                new StatField("version", () -> {
                    try (InputStream manifestStream = getClass().getClassLoader().getResourceAsStream("META-INF/MANIFEST.MF")) {
                        Manifest manifest = new Manifest(manifestStream);
                        return manifest.getMainAttributes().getValue("Bundle-Version");
                    } catch (IOException e) {
                        return "---";
                    }
                }),
                new StatField(StatsCatalog.STAT_APP_SEN, this::getAppSupportEntitlementNumber),
                new StatField(StatsCatalog.STAT_CONFLUENCE_SEN, this::getConfluenceSupportEntitlementNumber)
        };
    }

    @Override
    public boolean canResolveAnalytics() {
        return true;
    }

    @Override
    public void resolveAnalytics() {

        // A fresh map is built on each resolve, and the stored value is replaced whole rather than
        // merged with the previous one.
        Map<String, Object> valuesMap = new HashMap<>();

        Arrays.stream(getStatFields()).forEach(f -> {
            valuesMap.put(f.getName(), f.getProcessor().execute());
        });

        // asserting mandatory fields
        Arrays.asList(StatsCatalog.STAT_APP_SEN, StatsCatalog.STAT_CONFLUENCE_SEN, "timestamp").forEach(field -> {
            // The check runs before encryption and storage, so a missing field leaves the
            // previously stored stats untouched.
            if (!valuesMap.containsKey(field)) {
                throw new RuntimeException("No <" + field + "> field in provided statFields: it's mandatory");
            }
        });

        // Values are concatenated with string conversion, so a null becomes the text null. For
        // example, "---", "---" and 1700000000000 give { "appSen": "---", "hostSen": "---",
        // "timestamp": "1700000000000" }.
        String token = "{ \"appSen\": \"" + valuesMap.get(StatsCatalog.STAT_APP_SEN) + "\", \"hostSen\": \"" + valuesMap.get(StatsCatalog.STAT_CONFLUENCE_SEN) + "\", \"timestamp\": \"" + valuesMap.get("timestamp") + "\" }";
        // The encrypt result is stored under brinerenToken, next to the raw values it was built
        // from.
        String signature = encrypt(token);
        valuesMap.put("brinerenToken", signature);

        // Values go into the Bandana context provided by the superclass, under the shared stats
        // key.
        bandanaManager.setValue(getBandanaContext(), BANDANA_STATS_KEY, valuesMap);

        // The guard avoids building the map's string form when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Recalculated stats: " + valuesMap);
        }
    }

    @Override
    public boolean showDisableAnalyticsToggleButton() {
        // Returning false hides the analytics toggle; together with isEnabled always returning
        // true, this collection cannot be switched off from the interface.
        return false;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public String getAppSupportEntitlementNumber() {
        String appSEN = "---";
        // "---" is returned both when no license is installed and when the license has no SEN; the
        // orElse supplies a fallback Option so get always has a value.
        if (pluginLicenseManager.getLicense().isDefined()) {
            appSEN = pluginLicenseManager.getLicense().get().getSupportEntitlementNumber().orElse(Option.option("---")).get();
        }
        return appSEN;
    }

    public String getConfluenceSupportEntitlementNumber() {
        String hostSEN = "---";
        // Host info is fetched up to three times; a null info object or a null SEN both give
        // "---".
        if (systemInformationService.getConfluenceInfo() != null) {
            hostSEN = systemInformationService.getConfluenceInfo().getSupportEntitlementNumber() == null ? "---" : systemInformationService.getConfluenceInfo().getSupportEntitlementNumber();
        }
        return hostSEN;
    }
}
