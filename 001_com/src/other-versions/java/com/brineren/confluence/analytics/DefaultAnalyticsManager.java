/*
 * Collects installation statistics, stores them as one map in Bandana and keeps them there until
 * they are acknowledged. resolveAnalytics runs every processor from getStatFields and requires the
 * instance id and timestamp entries. It builds a small JSON token from those two values, encrypts
 * it with the embedded public key, adds the result and saves the whole map. hasStats, popStats and
 * ackStats then check, read and delete that same map, whose key is the plugin key plus a fixed
 * suffix. The enabled flag is kept as a string in the same context and gates resolveAnalytics, and
 * subclasses add fields through getExtendedStatFields.
 */
package com.brineren.confluence.analytics;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.config.ConfigurationException;
import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.query.MacroUsageQuery;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.license.License;
import com.atlassian.license.LicenseManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultAnalyticsManager implements AnalyticsManager {

    // request
    public static final String STAT_INSTANCE_ID = "instanceId";
    /**
     * Together with the instance id, the timestamp must be present in every computed map, or
     * resolveAnalytics throws before anything is stored.
     */
    public static final String STAT_TIMESTAMP = "timestamp";

    /**
     * Key for the encrypted id and timestamp token; it is put after all configured fields, so a
     * stat field using this same name would be overwritten.
     */
    public static final String STAT_BRINEREN_TOKEN = "brinerenToken";

    // core prepared data
    public static final String STAT_APP = "app";
    public static final String STAT_CONFLUENCE_VERSION = "hostVersion";
    public static final String STAT_TOTAL_SPACES = "totalSpaces";
    public static final String STAT_TOTAL_PAGES = "totalPages";
    public static final String STAT_TOTAL_VERSIONS = "totalVersions";
    public static final String STAT_LICENSE_TYPE = "licenseType";
    public static final String STAT_LICENSE_SIZE = "licenseSize";
    public static final String STAT_PLUGIN_LICENSE_TYPE = "pluginLicenseType";
    public static final String STAT_PLUGIN_LICENSE_SIZE = "pluginLicenseSize";
    public static final String STAT_PLUGIN_VERSION = "version";
    /**
     * Comma-joined values of the other known apps that are installed; the current plugin's own
     * entry is excluded here and reported under app instead, or EMPTY_VALUE when it has no entry.
     */
    public static final String STAT_FRIEND_APPS = "friendApps";


    /**
     * Values returned by the plugin license type processor; see that processor for the order in
     * which they are chosen.
     */
    public static final String LICENSE_TYPE_INVALID = "INVALID";
    public static final String LICENSE_TYPE_EVALUATION = "EVALUATION";
    public static final String LICENSE_TYPE_PAID = "PAID";
    public static final String LICENSE_TYPE_ERROR = "ERROR";

    private static final Logger log = LoggerFactory.getLogger(DefaultAnalyticsManager.class);

    /**
     * Bandana context name shared by the enabled flag and the stats map.
     */
    protected static final String BANDANA_CONTEXT = "_BRINEREN";
    // config keys
    protected static final String BANDANA_ENABLED_KEY = "workflow.analytics.enabled";
    /**
     * The stats map is stored under the plugin key, a dot and this suffix, while the enabled flag
     * uses its own key without a prefix.
     */
    protected static final String BANDANA_STATS_KEY = "workflow.analytics.stats";
    /**
     * Created on the first getBandanaContext call and reused after that.
     */
    private BandanaContext bandanaContext = null;

    protected BandanaManager bandanaManager;
    protected ConfluenceSidManager confluenceSidManager;
    protected SystemInformationService systemInformationService;
    protected PluginAccessor pluginAccessor;
    protected PluginLicenseManager pluginLicenseManager;
    protected SearchManager searchManager;

    public DefaultAnalyticsManager(BandanaManager bandanaManager, ConfluenceSidManager confluenceSidManager,
            SystemInformationService systemInformationService, PluginAccessor pluginAccessor,
            PluginLicenseManager pluginLicenseManager, SearchManager searchManager) {
        this.bandanaManager = bandanaManager;
        this.confluenceSidManager = confluenceSidManager;
        this.systemInformationService = systemInformationService;
        this.pluginAccessor = pluginAccessor;
        this.pluginLicenseManager = pluginLicenseManager;
        this.searchManager = searchManager;
    }

    @Override
    public boolean isEnabled() {
        // Only a String value is parsed; any string other than true, ignoring case, disables
        // analytics, while a missing or non-String value falls through to the default below.
        Object value = bandanaManager.getValue(getBandanaContext(), BANDANA_ENABLED_KEY);
        if (value instanceof String) {
            return Boolean.parseBoolean((String)value);
        }
        return true; // enabled by default
    }

    @Override
    public void setEnabled(boolean enable) {
        // Stored as a string so that the String check in isEnabled recognises it.
        bandanaManager.setValue(getBandanaContext(), BANDANA_ENABLED_KEY, Boolean.toString(enable));
    }

    @Override
    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    @Override
    public boolean isDevMode() {
        return systemInformationService.getConfluenceInfo().isDevMode();
    }

    @Override
    public String getPrefix() {
        // The plugin key also serves as the prefix of the stats key, so different plugin keys give
        // different stats keys inside the shared context.
        return pluginLicenseManager.getPluginKey();
    }

    @Override
    public boolean hasStats() {
        // True while a map written by resolveAnalytics has not yet been removed by ackStats.
        return bandanaManager.getValue(getBandanaContext(), getPrefix() + "." + BANDANA_STATS_KEY) != null;
    }

    @Override
    public Map<String, Object> popStats() {
        // Reads without deleting; the map stays stored until ackStats runs. Returns null when
        // nothing has been stored.
        Map<String, Object> valuesMap = (Map)bandanaManager.getValue(getBandanaContext(), getPrefix() + "." + BANDANA_STATS_KEY);
        if (log.isDebugEnabled()) {
            log.debug("Popped stats: " + valuesMap);
        }
        return valuesMap;
    }

    @Override
    public void ackStats() {
        try {
            // A failure while removing is logged and swallowed, so the caller cannot tell whether
            // the map is still stored and may get it again from popStats.
            bandanaManager.removeValue(getBandanaContext(), getPrefix() + "." + BANDANA_STATS_KEY);
            if (log.isDebugEnabled()) {
                log.debug("Acked stats");
            }
        } catch (Exception ex) {
            log.error("Could not ack stats", ex);
        }
    }

    @Override
    public int countPagesWithMacro(String macroName) {
        // A null, empty or whitespace-only name skips the search and yields 0.
        if (StringUtils.isNoneBlank(macroName)) {
            SearchQuery searchQuery = new MacroUsageQuery(macroName);
            // Asks for a window starting at offset 0 with a limit of 1: only the total from
            // getUnfilteredResultsCount is used, so there is no need to fetch more hits.
            ISearch search = new ContentSearch(searchQuery, null, null, 0, 1);
            try {
                SearchResults searchResults = searchManager.search(search);
                return searchResults.getUnfilteredResultsCount();
            } catch (InvalidSearchException e) {
                // Search failures become unchecked exceptions, so callers do not have to handle
                // InvalidSearchException.
                throw new RuntimeException("Error searching for pages containing the macro: " + macroName, e);
            }
        }
        return 0;
    }

    @Override
    public void resolveAnalytics() {
        // Checked here as well as in the gathering job, so a direct caller cannot compute stats
        // while analytics are disabled.
        if (!isEnabled()) {
            log.debug("resolveAnalytics not running as it's disabled");
            return;
        }
        Map<String,Object> valuesMap = new HashMap<>();
        // Each processor runs once, in array order. A later field with the same name replaces an
        // earlier value, and an exception from any processor ends the run before anything is
        // stored.
        Arrays.stream(getStatFields()).forEach(f -> valuesMap.put(f.name, f.processor.execute()));
        //Checking if the map contains the mandatory fields
        Arrays.asList(STAT_INSTANCE_ID, STAT_TIMESTAMP).forEach(field -> {
            // Stops the run if a getStatFields override leaves out the core id or timestamp
            // fields.
            if (!valuesMap.containsKey(field)) {
                throw new RuntimeException("No <" + field + "> field in provided statFields: it's mandatory");
            }
        });
        // brineren token
        String token = "{ \"" +
            DefaultAnalyticsManager.STAT_INSTANCE_ID + "\": \"" + valuesMap.get(DefaultAnalyticsManager.STAT_INSTANCE_ID) + "\", \"" +
            DefaultAnalyticsManager.STAT_TIMESTAMP + "\": \"" + valuesMap.get(DefaultAnalyticsManager.STAT_TIMESTAMP) + "\" }";
        // Example: an id of abc and a timestamp of 12345 give the token { "instanceId": "abc",
        // "timestamp": "12345" }. encrypt returns null when reading the key or encrypting fails,
        // and that null is then stored as the token value.
        String signature = encrypt(token);
        valuesMap.put(DefaultAnalyticsManager.STAT_BRINEREN_TOKEN, signature);
        // compile stats
        bandanaManager.setValue(getBandanaContext(), getPrefix() + "." + BANDANA_STATS_KEY, valuesMap);
        if (log.isDebugEnabled()) {
            log.debug("Recalculated stats: " + valuesMap);
        }
    }

    protected BandanaContext getBandanaContext() {
        // Built once on first use and cached for later calls.
        if (bandanaContext == null) {
            bandanaContext = new BandanaContext(BANDANA_CONTEXT);
        }
        return bandanaContext;
    }

    protected StatField[] getStatFields() {
        // Default fields come first, then extended ones, so an extended field with the same name
        // overrides the default value when resolveAnalytics fills the map.
        return (StatField[]) ArrayUtils.addAll(getDefaultStatFields(), getExtendedStatFields());
    }

    /**
     * Builds the core fields. Each processor runs only when resolveAnalytics calls it, so every
     * run reads the values again.
     */
    private final StatField[] getDefaultStatFields() {
        return new StatField[] {
            //core fields
                new StatField(STAT_INSTANCE_ID, () -> {
                    try {
                        // The server id is hashed to an MD5 hex string, so the id itself is not
                        // what gets stored; if it cannot be read, EMPTY_VALUE is used instead.
                        return DigestUtils.md5Hex(confluenceSidManager.getSid());
                    } catch(ConfigurationException ex) {
                        log.error("Couldn't get Confluence Sid");
                        return EMPTY_VALUE;
                    }
                }),
                new StatField(STAT_TIMESTAMP, () -> new Date().getTime()),
                new StatField(STAT_APP, () -> getFriendApps().entrySet().stream()
                        .filter(entry -> entry.getKey().equals(pluginLicenseManager.getPluginKey()))
                        .findFirst()
                        .map(entry -> entry.getValue())
                        .orElse(EMPTY_VALUE)
                ),
                new StatField(STAT_CONFLUENCE_VERSION, () -> GeneralUtil.getVersionNumber()),
                new StatField(STAT_TOTAL_SPACES, () -> systemInformationService.getUsageInfo().getTotalSpaces()),
                new StatField(STAT_TOTAL_PAGES, () -> systemInformationService.getUsageInfo().getCurrentContent()),
                new StatField(STAT_TOTAL_VERSIONS, () -> systemInformationService.getUsageInfo().getAllContent()),
                new StatField(STAT_LICENSE_SIZE, () -> {
                    // Looks up the host license by the CONF key; with no license the size is 0,
                    // and the type processor below returns EMPTY_VALUE.
                    License license = LicenseManager.getInstance().getLicense("CONF");
                    return license != null ? license.getUsers() : 0;
                }),
                new StatField(STAT_LICENSE_TYPE, () -> {
                    License license = LicenseManager.getInstance().getLicense("CONF");
                    return license != null ? license.getLicenseType().getNewLicenseTypeName() : EMPTY_VALUE;
                }),
                new StatField(STAT_PLUGIN_LICENSE_SIZE, () -> {
                    if (pluginLicenseManager.getLicense().isDefined()) {
                        // The license edition is reported as the plugin license size, and 0 is
                        // used when the edition is undefined.
                        return pluginLicenseManager.getLicense().get().getEdition().getOrElse(0);
                    }
                    return 0;
                }),
                new StatField(STAT_PLUGIN_LICENSE_TYPE,() -> {
                    // Checks run in order: evaluation wins over error, and error wins over valid,
                    // so an evaluation license that has an error still reports EVALUATION. No
                    // license, or a license that matches none of the three, gives INVALID.
                    if (pluginLicenseManager.getLicense().isDefined()) {
                        PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();
                        if (pluginLicense.isEvaluation()) {
                            return LICENSE_TYPE_EVALUATION;
                        }
                        if (pluginLicense.getError().isDefined()) {
                            return LICENSE_TYPE_ERROR;
                        }
                        if (pluginLicense.isValid()) {
                            return LICENSE_TYPE_PAID;
                        }
                    }
                    return LICENSE_TYPE_INVALID;
                }),
                new StatField(STAT_PLUGIN_VERSION, () -> {
                    // Reads Bundle-Version from the manifest that this class's loader finds; an
                    // IOException gives EMPTY_VALUE, and a missing attribute gives null.
                    try (InputStream manifestStream = getClass().getClassLoader().getResourceAsStream("META-INF/MANIFEST.MF")) {
                        Manifest manifest = new Manifest(manifestStream);
                        return manifest.getMainAttributes().getValue("Bundle-Version");
                    } catch (IOException ioEx) {
                        return EMPTY_VALUE;
                    }
                }),
                new StatField(STAT_FRIEND_APPS, () -> getFriendApps().entrySet().stream()
                        .filter(entry -> !entry.getKey().equals(pluginLicenseManager.getPluginKey()))
                        .filter(entry -> pluginAccessor.getPlugin(entry.getKey()) != null)
                        .map(entry -> entry.getValue())
                        .collect(Collectors.joining(","))
                )
        };
    }

    /**
     * Hook for subclasses: any fields returned here are appended after the defaults. The base
     * class adds none.
     */
    protected StatField[] getExtendedStatFields() {
        return new StatField[] {};
    }

    protected Map<String,String> getFriendApps() {
        // Keys are compared with plugin keys, and the values are what the app and friendApps
        // fields report.
        return FriendApps.getFriendApps();
    }

    /**
     * Parsed again by RSA.getPublicKeyFromString on every encrypt call.
     */
    protected static String PUBLIC_KEY =
            "-----BEGIN PUBLIC KEY-----\n" +
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8wQ8Zu4hOHHDrVVIJjlQ\n" +
                    "3+V2IYTSnFYyJQtYDXcdtGb29OYOwhnGhqaHsDqGeOwuSJlBmGyuH65NXBm6DWcs\n" +
                    "5L/8/pQRl83NDGDUWrxh0UZEDn4o2WaIXO3RmHaSNLVzzAUl3RdIWsix6j0KcB9A\n" +
                    "4Ne6U2CHYV5yb2pWsdjROumpQVQrStTFX80M+2MHI+I2rz6ZhCsW8zUhsuedFZHU\n" +
                    "UqU1m5gldccleuD/NvD1UvObN6OP1yixvNo7C6CvOZD/2HOuk2KfH1kaUahd7J1h\n" +
                    "52fkjb1I0qjlnCPVHDG1ywnlAvQO3EDzBXoYPWfCa4N2CU68vFeFGOl+vbcq1WG3\n" +
                    "JQIDAQAB\n" +
                    "-----END PUBLIC KEY-----";
    /**
     * Placeholder stored when a value cannot be obtained.
     */
    public static final String EMPTY_VALUE = "---";

    /**
     * Returns the RSA.encrypt result, or logs and returns null when the key cannot be read or a
     * security exception is thrown.
     */
    protected String encrypt(String token) {
        try {
            //encrypt the result with the public key
            return RSA.encrypt(token, RSA.getPublicKeyFromString(PUBLIC_KEY));
        } catch(IOException ioEx) {
            log.error("Public key not found", ioEx);
        } catch(GeneralSecurityException gsEx) {
            log.error("Security exception while encrypting", gsEx);
        }
        return null;
    }
}
