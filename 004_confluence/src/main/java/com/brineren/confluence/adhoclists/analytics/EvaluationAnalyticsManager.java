/*
 * Produces the stats snapshot used while the plugin runs without a full license. It cannot be
 * switched off, and it replaces the default stat fields with a timestamp, the app name, the
 * version and the support entitlement numbers of the app and the host. resolveAnalytics evaluates
 * every stat field and checks that the five identity fields are present. It then adds a token
 * built by encrypt from the two entitlement numbers and the timestamp, and stores the whole map
 * under BANDANA_STATS_KEY.
 */
package com.brineren.confluence.adhoclists.analytics;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.util.Option;
import com.brineren.confluence.analytics.StatField;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvaluationAnalyticsManager extends AbstractBoardsAnalyticsManager {

    private static final Logger log = LoggerFactory.getLogger(EvaluationAnalyticsManager.class);

    public static final String STAT_APP_SEN = "appSen";
    public static final String STAT_CONFLUENCE_SEN = "hostSen";

    public EvaluationAnalyticsManager(BandanaManager bandanaManager, ConfluenceSidManager confluenceSidManager, SystemInformationService systemInformationService, PluginAccessor pluginAccessor, PluginLicenseManager pluginLicenseManager, SearchManager searchManager) {
        super(bandanaManager, confluenceSidManager, systemInformationService, pluginAccessor, pluginLicenseManager, searchManager);
    }

    /**
     * Hidden because isEnabled below ignores any stored setting and always returns true.
     */
    @Override
    public boolean showDisableAnalyticsToggleButton() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public StatField[] getDefaultStatFields() {
        // "---" is the placeholder whenever a name or entitlement number is unknown; app falls
        // back to it when the plugin key is absent from getFriendApps.
        return new StatField[]{
                new StatField("timestamp", () -> new Date().getTime()),
                new StatField("app", () -> getFriendApps().getOrDefault(pluginLicenseManager.getPluginKey(), "---")),
                new StatField("version", () -> pluginAccessor.getPlugin(pluginLicenseManager.getPluginKey()).getPluginInformation().getVersion()),
                new StatField(STAT_APP_SEN, () -> getAppSupportEntitlementNumber()),
                new StatField(STAT_CONFLUENCE_SEN, () -> getConfluenceSupportEntitlementNumber())
        };
    }

    @Override
    public void resolveAnalytics() {

        // Only a subclass overriding isEnabled can make this branch return.
        if (!isEnabled()) {
            log.debug("resolveAnalytics not running as it's disabled");
            return;
        }

        Map<String, Object> valuesMap = new HashMap<>();
        // A processor that throws aborts the whole resolve and nothing is stored; a later field
        // with a repeated name overwrites an earlier one in the map.
        Arrays.stream(getStatFields()).forEach(f -> valuesMap.put(f.getName(), f.getProcessor().execute()));

        // Stops a subclass whose fields omit any of these names: the token below needs three of
        // them, and the exception is thrown before anything is stored.
        Arrays.asList(STAT_APP_SEN, STAT_CONFLUENCE_SEN, "timestamp", "app", "version").forEach(field -> {
            if (!valuesMap.containsKey(field))
                throw new RuntimeException("No <" + field + "> field in provided statFields: it's mandatory");
        });

        // Values are inserted as text; for example appSen "---", hostSen "---" and timestamp
        // 1700000000000 give { "appSen": "---", "hostSen": "---", "timestamp": "1700000000000" }.
        String token = "{ \"appSen\": \"" + valuesMap.get(STAT_APP_SEN) + "\", \"hostSen\": \"" + valuesMap.get(STAT_CONFLUENCE_SEN) + "\", \"timestamp\": \"" + valuesMap.get("timestamp") + "\" }";
        String signature = encrypt(token);
        valuesMap.put("brinerenToken", signature);

        // Replaces the whole previously stored map with this one, including the added
        // brinerenToken entry.
        bandanaManager.setValue(getBandanaContext(), BANDANA_STATS_KEY, valuesMap);

        if (log.isDebugEnabled())
            log.debug("Recalculated stats: " + valuesMap);
    }

    private String getAppSupportEntitlementNumber() {
        String appSEN = "---";
        if (pluginLicenseManager.getLicense().isDefined()) {
            // When the license exists but has no entitlement number, orElse substitutes an Option
            // holding "---", so get() always has a value.
            appSEN = pluginLicenseManager.getLicense().get().getSupportEntitlementNumber().orElse(Option.option("---")).get();
        }
        return appSEN;
    }

    private String getConfluenceSupportEntitlementNumber() {
        String hostSEN = "---";
        if (systemInformationService.getConfluenceInfo() != null) {
            hostSEN = systemInformationService.getConfluenceInfo().getSupportEntitlementNumber() == null ? "---" : systemInformationService.getConfluenceInfo().getSupportEntitlementNumber();
        }
        return hostSEN;
    }
}
