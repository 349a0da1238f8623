/*
 * Computes, stores and clears plugin usage stats in Bandana. resolveAnalytics evaluates a list of
 * named stat fields, checks that the instance id and timestamp are present, adds an RSA-encrypted
 * token built from those two, and saves the whole map under one key in a plugin-specific context;
 * hasStats and popStats read it back and ackStats deletes it. The enabled flag lives in the same
 * context and defaults to true. Subclasses extend the collected data by overriding
 * getExtendedStatFields or getFriendApps, and a second group of methods reads and writes arbitrary
 * keys in the global Confluence context.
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
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.license.License;
import com.atlassian.license.LicenseManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultAnalyticsManager implements AnalyticsManager
{
    private static final Logger log = LoggerFactory.getLogger(DefaultAnalyticsManager.class);

    /**
     * Public key used to encrypt the values of the token
     */
    protected static String PUBLIC_KEY= 
    	  "-----BEGIN PUBLIC KEY-----\n"
    	+ "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8wQ8Zu4hOHHDrVVIJjlQ\n"
    	+ "3+V2IYTSnFYyJQtYDXcdtGb29OYOwhnGhqaHsDqGeOwuSJlBmGyuH65NXBm6DWcs\n"
    	+ "5L/8/pQRl83NDGDUWrxh0UZEDn4o2WaIXO3RmHaSNLVzzAUl3RdIWsix6j0KcB9A\n"
    	+ "4Ne6U2CHYV5yb2pWsdjROumpQVQrStTFX80M+2MHI+I2rz6ZhCsW8zUhsuedFZHU\n"
    	+ "UqU1m5gldccleuD/NvD1UvObN6OP1yixvNo7C6CvOZD/2HOuk2KfH1kaUahd7J1h\n"
    	+ "52fkjb1I0qjlnCPVHDG1ywnlAvQO3EDzBXoYPWfCa4N2CU68vFeFGOl+vbcq1WG3\n"
    	+ "JQIDAQAB\n"
    	+ "-----END PUBLIC KEY-----";

    /**
     * Fields default values
     */
    public static final String EMPTY_VALUE = "---";

    /**
     * Mandatory fields: do not remove
     */
    public static final String STAT_INSTANCE_ID = "instanceId";
    public static final String STAT_TIMESTAMP = "timestamp";
    public static final String STAT_BRINEREN_TOKEN = "brinerenToken";
    
    /**
     * Default fields: do not remove
     */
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
    public static final String STAT_FRIEND_APPS = "friendApps";

    /**
     * Reported as the plugin license size when no plugin license exists at all; a license without
     * an edition reports 0 instead.
     */
    public static final int PLUGIN_LICENSE_UNDEFINED = -1;
    /**
     * Possible values of the pluginLicenseType stat; see the order of checks in
     * getDefaultStatFields.
     */
    public static final String LICENSE_TYPE_INVALID = "INVALID";
    public static final String LICENSE_TYPE_EVALUATION = "EVALUATION";
    public static final String LICENSE_TYPE_PAID = "PAID";
    public static final String LICENSE_TYPE_ERROR = "ERROR";
    
    /*
     * Private bandana keys
     */
    protected static final String BANDANA_CONTEXT = "_BRINEREN";
    /**
     * Prefixed with the plugin key so several plugins can share the "_BRINEREN" context without
     * clashing.
     */
    protected final String BANDANA_ENABLED_KEY;
    /**
     * Holds the whole stats map, e.g. key "com.example.app.analytics.stats" for plugin key
     * "com.example.app"; the map's presence alone is what hasStats tests.
     */
    protected final String BANDANA_STATS_KEY;
    /**
     * The plugin key as reported by the license manager; also returned by getPrefix and used by
     * the web panel for meta names.
     */
    protected final String BANDANA_PREFIX;

    /**
     * Created by getBandanaContext on first use and then reused.
     */
    private BandanaContext bandanaContext = null;

    protected BandanaManager bandanaManager;
    protected ConfluenceSidManager confluenceSidManager;
    protected SystemInformationService systemInformationService;
    protected PluginAccessor pluginAccessor;
    protected PluginLicenseManager pluginLicenseManager;
	protected SearchManager searchManager;

    public DefaultAnalyticsManager(
            BandanaManager bandanaManager, 
            ConfluenceSidManager confluenceSidManager,
            SystemInformationService systemInformationService,
            PluginAccessor pluginAccessor,
            PluginLicenseManager pluginLicenseManager,
            SearchManager searchManager)
    {
        this.bandanaManager = bandanaManager;
        this.confluenceSidManager = confluenceSidManager;
        this.systemInformationService = systemInformationService;
        this.pluginAccessor = pluginAccessor;
        this.pluginLicenseManager = pluginLicenseManager;
        this.searchManager = searchManager;

        // The keys are fixed here from the plugin key, so the license manager must already answer
        // during construction.
        BANDANA_PREFIX = pluginLicenseManager.getPluginKey();
        BANDANA_ENABLED_KEY = BANDANA_PREFIX + ".analytics.enabled";
        BANDANA_STATS_KEY = BANDANA_PREFIX + ".analytics.stats";
    }

    /* (non-Javadoc)
	 * @see com.brineren.confluence.analytics.AnalyticsManager#isEnabled()
	 */
    @Override
    public boolean isEnabled()
    {
        // A missing value or one of another type leaves analytics enabled; a stored String is
        // parsed, so "true" in any letter case enables it and any other text, such as "yes",
        // disables it.
        Object value = bandanaManager.getValue(getBandanaContext(), BANDANA_ENABLED_KEY);
        if (value instanceof String)
        {
            return Boolean.parseBoolean((String)value);
        }
        return true;
    }

    /* (non-Javadoc)
	 * @see com.brineren.confluence.analytics.AnalyticsManager#setEnabled(boolean)
	 */
    @Override
    public void setEnabled(boolean enable)
    {
        // Stored as a String because isEnabled only parses String values; a stored Boolean would
        // be passed over and read as enabled.
        bandanaManager.setValue(getBandanaContext(), BANDANA_ENABLED_KEY, Boolean.toString(enable));
    }

    /* (non-Javadoc)
	 * @see com.brineren.confluence.analytics.AnalyticsManager#isDebugEnabled()
	 */
    @Override
    public boolean isDebugEnabled()
    {
        // Mirrors this class's logger level; the web panel exposes it as the trace flag.
        return log.isDebugEnabled();
    }

    /* (non-Javadoc)
	 * @see com.brineren.confluence.analytics.AnalyticsManager#isDevMode()
	 */
    @Override
    public boolean isDevMode()
    {
        // Read from Confluence's system information on each call; the web panel exposes it as
        // dev-mode.
        return systemInformationService.getConfluenceInfo().isDevMode();
    }

    /* (non-Javadoc)
	 * @see com.brineren.confluence.analytics.AnalyticsManager#getPrefix()
	 */
    @Override
    public String getPrefix()
    {
    	return BANDANA_PREFIX;
    }

    /* (non-Javadoc)
	 * @see com.brineren.confluence.analytics.AnalyticsManager#hasStats()
	 */
    @Override
    public boolean hasStats() {    	
        // Any stored object counts, whatever its type or content.
        return bandanaManager.getValue(getBandanaContext(), BANDANA_STATS_KEY) != null;
    }
    
    /* (non-Javadoc)
	 * @see com.brineren.confluence.analytics.AnalyticsManager#popStats()
	 */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> popStats()
    {    	
        // Reads without removing: the map stays stored until ackStats deletes it, and null comes
        // back when nothing is stored.
        Map<String, Object>  valuesMap = (Map<String, Object>)bandanaManager.getValue(getBandanaContext(), BANDANA_STATS_KEY);
        if (log.isDebugEnabled())
            log.debug("Popped stats: " + valuesMap);
        return valuesMap;
    }

    /* (non-Javadoc)
	 * @see com.brineren.confluence.analytics.AnalyticsManager#ackStats()
	 */
    @Override
    public void ackStats()
    {
        try {
            // Failures are logged and swallowed, so the caller sees no error and the stats may
            // remain stored.
            bandanaManager.removeValue(getBandanaContext(), BANDANA_STATS_KEY);
            if (log.isDebugEnabled())
                log.debug("Acked stats");
        } catch (Exception ex) {
            log.error("Could not ack stats", ex);
        }        
    }
    
    /* (non-Javadoc)
	 * @see com.brineren.confluence.analytics.AnalyticsManager#countPagesWithMacro(java.lang.String)
	 */
    @Override
    public int countPagesWithMacro(String macroName) {
		// Null, empty or whitespace-only names return 0 without searching.
		if (StringUtils.isNoneBlank(macroName)) {
			SearchQuery searchQuery = new MacroUsageQuery(macroName);
			// Only one hit is requested (offset 0, limit 1) because the answer comes from the
			// total count, not from the hits themselves.
			ISearch search = new ContentSearch(searchQuery, null, null, 0, 1);
			try {
				SearchResults searchResults = searchManager.search(search);
				return searchResults.getUnfilteredResultsCount();
			} catch (InvalidSearchException e) {
				// An invalid search is rethrown unchecked, with the macro name in the message.
				throw new RuntimeException("Error searching for pages containing the macro: " + macroName, e);
			}
		} else {
			return 0;
		}
    }

    /* (non-Javadoc)
	 * @see com.brineren.confluence.analytics.AnalyticsManager#resolveAnalytics()
	 */
    @Override
    public void resolveAnalytics()
    {
        // Checked again here so direct callers obey the same gate as the scheduled job.
        if (!canResolveAnalytics())
        {
            log.debug("resolveAnalytics not running as it's disabled");
            return;
        }

        // Built fresh on each run; nothing from a previously stored map carries over.
        Map<String, Object> valuesMap = new HashMap<>();

        // Evaluate each stat field's processor to get its value
        Arrays.stream(getStatFields()).forEach(f -> valuesMap.put(f.name, f.processor.execute()));

        // Ensure that the mandatory fields are present.
        Arrays.asList(new String[]{STAT_INSTANCE_ID, STAT_TIMESTAMP}).forEach(field -> {
            // The default fields always supply both names, so this fails only when a subclass
            // replaces getStatFields or getDefaultStatFields; the exception is thrown before the
            // write, leaving the stored stats untouched.
            if (!valuesMap.containsKey(field)) {
                throw new RuntimeException("No <" + field + "> field in provided statFields: it's mandatory");
            }
        });

        // Create the encrypted client token
        String token = "{ \"" + STAT_INSTANCE_ID + "\": \"" + valuesMap.get(STAT_INSTANCE_ID) + "\", \"" + STAT_TIMESTAMP + "\": \"" + valuesMap.get(STAT_TIMESTAMP) + "\" }";
        // The token is JSON-like text of the two mandatory values, e.g. { "instanceId": "ab12",
        // "timestamp": "12345" }, encrypted with the embedded public key; if encryption fails,
        // encrypt returns null and null is stored as the token.
        String signature = encrypt(token);
        valuesMap.put(STAT_BRINEREN_TOKEN, signature);

        // Replaces any earlier map in a single write, so an unacknowledged previous result is
        // overwritten rather than merged.
        bandanaManager.setValue(getBandanaContext(), BANDANA_STATS_KEY, valuesMap);
        if (log.isDebugEnabled())
            log.debug("Recalculated stats: " + valuesMap);
    }

    /* (non-Javadoc)
	 * @see com.brineren.confluence.analytics.AnalyticsManager#getTimestampAnalyticsEntry(java.lang.String)
	 */
    @Override
    public long getTimestampAnalyticsEntry(String bandanaKey) {
        // These four entry methods use a new global Confluence context, not the plugin's context,
        // so their keys get no plugin prefix and callers must keep them distinct.
        Object bandanaEntry = bandanaManager.getValue(new ConfluenceBandanaContext(), bandanaKey);
        // Anything other than a Long, including no value, reads as 0.
        if (bandanaEntry != null && bandanaEntry instanceof Long) {
            return (Long)bandanaEntry;
        } else {
            return 0L;
        }
    }

    /* (non-Javadoc)
	 * @see com.brineren.confluence.analytics.AnalyticsManager#setTimestampAnalyticsEntry(java.lang.String)
	 */
    @Override
    public void setTimestampAnalyticsEntry(String bandanaKey) {
        // Stores the current time in epoch milliseconds as a Long, the only type the getter
        // accepts.
        bandanaManager.setValue(new ConfluenceBandanaContext(), bandanaKey, System.currentTimeMillis());
    }

    /* (non-Javadoc)
	 * @see com.brineren.confluence.analytics.AnalyticsManager#getAnalyticsEntry(java.lang.String)
	 */
    @Override
    public Object getAnalyticsEntry(String bandanaKey) {
        return bandanaManager.getValue(new ConfluenceBandanaContext(), bandanaKey);
    }

    /* (non-Javadoc)
	 * @see com.brineren.confluence.analytics.AnalyticsManager#setAnalyticsEntry(java.lang.String, java.lang.Object)
	 */
    @Override
    public void setAnalyticsEntry(String bandanaKey, Object bandanaValue) {
        bandanaManager.setValue(new ConfluenceBandanaContext(), bandanaKey, bandanaValue);
    }

    protected BandanaContext getBandanaContext()
    {
        // Created on first use; later calls return the same instance.
        if (bandanaContext == null) {
            bandanaContext = new BandanaContext(BANDANA_CONTEXT);
        }

        return bandanaContext;
    }

    protected StatField[] getStatFields() {
        // Default fields come first and extended fields after; since resolveAnalytics puts them
        // into a HashMap in that order, an extended field with a default field's name replaces its
        // value.
        return ArrayUtils.addAll(getDefaultStatFields(), getExtendedStatFields());
    }

    protected StatField[] getDefaultStatFields() {
        // Each processor runs once per resolveAnalytics call. The instance id is the MD5 hex of
        // the server ID, or "---" if that ID cannot be read; the Confluence license size falls
        // back to 0 and its type to "---" when no CONF license exists; the plugin license size is
        // the edition, 0 without one, or -1 with no license. The friend-apps stat joins with
        // commas the names of listed apps, other than this plugin, that are installed, e.g.
        // entries a=A and b=B with only a installed give "A".
        return new StatField[] {
            new StatField(STAT_INSTANCE_ID,                 () -> { try { return DigestUtils.md5Hex(confluenceSidManager.getSid()); } catch (ConfigurationException ex) { log.error("Couldn't get Confluence Sid"); return EMPTY_VALUE; }}),
            new StatField(STAT_TIMESTAMP,                   () -> new Date().getTime()),
            new StatField(STAT_APP,                         () -> getFriendApps().getOrDefault(pluginLicenseManager.getPluginKey(), EMPTY_VALUE)),
            new StatField(STAT_CONFLUENCE_VERSION,          () -> GeneralUtil.getVersionNumber()),
            new StatField(STAT_TOTAL_SPACES,                () -> systemInformationService.getUsageInfo().getTotalSpaces()),
            new StatField(STAT_TOTAL_PAGES,                 () -> systemInformationService.getUsageInfo().getCurrentContent()),
            new StatField(STAT_TOTAL_VERSIONS,              () -> systemInformationService.getUsageInfo().getAllContent()),
            new StatField(STAT_LICENSE_SIZE,                () -> { License license = LicenseManager.getInstance().getLicense("CONF"); return (license != null) ? license.getUsers() : 0; }),
            new StatField(STAT_LICENSE_TYPE,                () -> { License license = LicenseManager.getInstance().getLicense("CONF"); return (license != null) ? license.getLicenseType().getNewLicenseTypeName() : EMPTY_VALUE; }),
            new StatField(STAT_PLUGIN_LICENSE_SIZE,         () -> { if (pluginLicenseManager.getLicense().isDefined()) { PluginLicense license = (PluginLicense)pluginLicenseManager.getLicense().get(); return license.getEdition().getOrElse(0); } else return PLUGIN_LICENSE_UNDEFINED; }),
            new StatField(STAT_PLUGIN_LICENSE_TYPE,         () -> {
                                                                      // Checks run in order: evaluation first, then a
                                                                      // license error, then validity, so an evaluation
                                                                      // license reports EVALUATION even if it also carries
                                                                      // an error; a license passing none of them, or no
                                                                      // license at all, reports INVALID.
                                                                      if (pluginLicenseManager.getLicense().isDefined())
                                                                      {
                                                                          PluginLicense license = (PluginLicense)pluginLicenseManager.getLicense().get();
                                                                          if (license.isEvaluation())
                                                                              return LICENSE_TYPE_EVALUATION;
                                                                          else if (license.getError().isDefined())
                                                                              return LICENSE_TYPE_ERROR;
                                                                          else if (license.isValid())
                                                                              return LICENSE_TYPE_PAID;
                                                                      }
                                                                      return LICENSE_TYPE_INVALID;
                                                                  }),
            new StatField(STAT_PLUGIN_VERSION,              () -> pluginAccessor.getPlugin(pluginLicenseManager.getPluginKey()).getPluginInformation().getVersion()),
            new StatField(STAT_FRIEND_APPS,                 () -> getFriendApps().entrySet().stream()
                                                                        .filter(entry -> !entry.getKey().equals(pluginLicenseManager.getPluginKey()))
                                                                        .filter(entry -> pluginAccessor.getPlugin(entry.getKey()) != null)
                                                                        .map(entry -> entry.getValue()).collect(Collectors.joining(",")))
        };
    }

    protected StatField[] getExtendedStatFields() {
        // Empty by default; subclasses override this to add their own stats after the defaults.
        return new StatField[] {};
    }

    protected Map<String, String> getFriendApps() {
        // Overridable source of the key-to-name map used by the app and friend-apps stats.
        return FriendApps.getFriendApps();
    }

    protected String encrypt(final String token)
    {
        String encryptedToken = null;

        try
        {
            // The key text is parsed again on every call.
            encryptedToken = RSA.encrypt(token, RSA.getPublicKeyFromString(PUBLIC_KEY));
        }
        catch (IOException ioEx) {
            log.error("Public key not found", ioEx);
        }
        catch (GeneralSecurityException gsEx) {
            log.error("Security exception while encrypting", gsEx);
        }

        // Null when key parsing or encryption threw; the cause is only logged.
        return encryptedToken;
    }
}
