/*
 * Evaluation-license manager: analytics are reported as always on and the disable toggle is
 * hidden. Its default fields carry a timestamp, app name, version and the two support entitlement
 * numbers. resolveAnalytics runs every stat field, checks five mandatory names and builds a token
 * from the two SENs and the timestamp. It stores the output of encrypt under "brinerenToken" and
 * writes the whole map to Bandana.
 */
package com.brineren.confluence.checklists.analytics;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.brineren.confluence.analytics.StatField;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvaluationAnalyticsManager extends ListAnalyticsManager {

    private static final Logger log = LoggerFactory.getLogger(EvaluationAnalyticsManager.class);
    public static final String STAT_APP_SEN = "appSen";
    public static final String STAT_CONFLUENCE_SEN = "hostSen";

    public EvaluationAnalyticsManager(
            final BandanaManager bandanaManager,
            final ConfluenceSidManager confluenceSidManager,
            final SystemInformationService systemInformationService,
            final PluginAccessor pluginAccessor,
            final PluginLicenseManager pluginLicenseManager,
            final SearchManager searchManager)
    {
        super(bandanaManager, confluenceSidManager, systemInformationService,
                pluginAccessor, pluginLicenseManager, searchManager);
    }

    @Override
    public boolean showDisableAnalyticsToggleButton()
    {
        return false;
    }

    /**
     * Because this returns true, the disabled branch in resolveAnalytics is not taken for this
     * class.
     */
    @Override
    public boolean isEnabled()
    {
        return true;
    }

    @Override
    protected StatField[] getDefaultStatFields() {
        // Each supplier runs only when resolveAnalytics executes the processors. "app" falls back
        // to "---" when the plugin key is not in getFriendApps.
        return new StatField[] {
                new StatField("timestamp", () -> new Date().getTime()),
                new StatField("app", () -> getFriendApps().getOrDefault(pluginLicenseManager.getPluginKey(), "---")),
                new StatField("version", () -> this.pluginAccessor.getPlugin(
                        this.pluginLicenseManager.getPluginKey()).getPluginInformation().getVersion()),
                new StatField(STAT_APP_SEN, () -> getAppSupportEntitlementNumber()),
                new StatField(STAT_CONFLUENCE_SEN, () -> getConfluenceSupportEntitlementNumber()),
        };
    }

    @Override
    public void resolveAnalytics()
    {
        if (!isEnabled())
        {
            log.debug("resolveAnalytics not running as it's disabled");
            return;
        }
        // A fresh map on each run, so a field dropped from getStatFields also disappears from the
        // stored stats.
        Map<String, Object> valuesMap = new HashMap<>();

        // Processors run in array order, and a later field with the same name overwrites an
        // earlier one. An exception from any processor propagates and nothing is stored.
        Arrays.stream(getStatFields()).forEach(f -> valuesMap.put(f.getName(), f.getProcessor().execute()));

        Arrays.asList(STAT_APP_SEN, STAT_CONFLUENCE_SEN, "timestamp",
                "app", "version").forEach(f -> {
            // A missing mandatory name throws before anything is written, so the previously stored
            // stats stay. A key mapped to null still passes, since only presence is checked.
            if (!valuesMap.containsKey(f)) throw new RuntimeException(
                    "No <" + f+ "> field in provided statFields: it's mandatory");
        });
        // signed token made of both support entitlement numbers and the timestamp
        String token = "{ \"" + STAT_APP_SEN + "\": \"" + valuesMap.get(STAT_APP_SEN)
                + "\", \"" + STAT_CONFLUENCE_SEN + "\": \"" + valuesMap.get(STAT_CONFLUENCE_SEN)
                + "\", \"timestamp\": \"" + valuesMap.get("timestamp")
                + "\" }";
        // Values are concatenated without escaping. For appSen "---", hostSen "---" and timestamp
        // 1000, the token is { "appSen": "---", "hostSen": "---", "timestamp": "1000" }.
        String signature = encrypt(token);
        valuesMap.put("brinerenToken", signature);

        // Replaces the whole stored map under BANDANA_STATS_KEY in this manager's context.
        bandanaManager.setValue(getBandanaContext(), BANDANA_STATS_KEY, valuesMap);
        if (log.isDebugEnabled()) log.debug("Recalculated stats: " + valuesMap);
    }

    protected String getAppSupportEntitlementNumber()
    {
        String appSEN = "---";

        if (pluginLicenseManager.getLicense().isDefined())
        {
            // "---" is used both when there is no license and when the license has no entitlement
            // number.
            appSEN = (String) ((PluginLicense)pluginLicenseManager.getLicense().get()).getSupportEntitlementNumber().getOrElse("---");
        }

        return appSEN;
    }

    protected String getConfluenceSupportEntitlementNumber()
    {
        String hostSEN = "---";

        if (systemInformationService.getConfluenceInfo() != null)
        {
            hostSEN = systemInformationService.getConfluenceInfo().getSupportEntitlementNumber();
        }

        // A null SEN becomes "---", the same placeholder the app SEN uses.
        return hostSEN == null ? "---" : hostSEN;
    }
}
