/*
 * Collects a snapshot of instance, content and license statistics for the plugin, keeps it in
 * Bandana for later pickup, and also holds an on/off switch and a few global timestamp entries.
 * resolveAnalytics runs every StatField processor, checks that the instance id and timestamp are
 * present, RSA-encrypts a small token built from those two values and saves the whole map under
 * the stats key. A caller then checks hasStats, reads the map with popStats and deletes it with
 * ackStats; popStats leaves the stored map in place, so only ackStats clears it. Plugin-private
 * values live in a lazily created "_BRINEREN" context, while the *AnalyticsEntry methods use the
 * global Confluence context.
 */
package com.brineren.confluence.analytics;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.config.ConfigurationException;
import com.atlassian.confluence.core.ConfluenceSidManager;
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
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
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
import org.springframework.stereotype.Component;

@Component
public class DefaultAnalyticsManager implements AnalyticsManager
{
    private static final Logger log = LoggerFactory.getLogger( DefaultAnalyticsManager.class );

    // RSA 2048 PUBLIC KEY
    protected static String PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----\n"
                    + "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8wQ8Zu4hOHHDrVVIJjlQ\n"
                    + "3+V2IYTSnFYyJQtYDXcdtGb29OYOwhnGhqaHsDqGeOwuSJlBmGyuH65NXBm6DWcs\n"
                    + "5L/8/pQRl83NDGDUWrxh0UZEDn4o2WaIXO3RmHaSNLVzzAUl3RdIWsix6j0KcB9A\n"
                    + "4Ne6U2CHYV5yb2pWsdjROumpQVQrStTFX80M+2MHI+I2rz6ZhCsW8zUhsuedFZHU\n"
                    + "UqU1m5gldccleuD/NvD1UvObN6OP1yixvNo7C6CvOZD/2HOuk2KfH1kaUahd7J1h\n"
                    + "52fkjb1I0qjlnCPVHDG1ywnlAvQO3EDzBXoYPWfCa4N2CU68vFeFGOl+vbcq1WG3\n"
                    + "JQIDAQAB\n"
                    + "-----END PUBLIC KEY-----";

    /**
     * Placeholder stored when a stat can't be obtained: a failed SID lookup, no Confluence
     * license, or the plugin's own key absent from the friend apps map.
     */
    public final static String EMPTY_VALUE = "---";
    public final static String STAT_INSTANCE_ID = "instanceId";
    public final static String STAT_TIMESTAMP = "timestamp";
    public final static String STAT_BRINEREN_TOKEN = "brinerenToken";
    public final static String STAT_APP = "app";
    public final static String STAT_CONFLUENCE_VERSION = "hostVersion";
    public final static String STAT_TOTAL_SPACES = "totalSpaces";
    public final static String STAT_TOTAL_PAGES = "totalPages";
    public final static String STAT_TOTAL_VERSIONS = "totalVersions";
    public final static String STAT_LICENSE_TYPE = "licenseType";
    public final static String STAT_LICENSE_SIZE = "licenseSize";
    public final static String STAT_PLUGIN_LICENSE_TYPE = "pluginLicenseType";
    public final static String STAT_PLUGIN_LICENSE_SIZE = "pluginLicenseSize";
    public final static String STAT_PLUGIN_VERSION = "version";
    public final static String STAT_FRIEND_APPS = "friendApps";
    /**
     * Reported as pluginLicenseSize when no plugin license exists, which keeps it apart from 0,
     * the value used when a license exists but has no edition.
     */
    public final static int PLUGIN_LICENSE_UNDEFINED = -1;
    public final static String LICENSE_TYPE_INVALID = "INVALID";
    public final static String LICENSE_TYPE_EVALUATION = "EVALUATION";
    public final static String LICENSE_TYPE_PAID = "PAID";
    public final static String LICENSE_TYPE_ERROR = "ERROR";

    /**
     * Name of the plugin-private Bandana context, separate from the global
     * ConfluenceBandanaContext used by the *AnalyticsEntry methods.
     */
    protected final static String BANDANA_CONTEXT = "_BRINEREN";

    /**
     * Set in the constructor from the plugin key: for key "k" the keys are "k.analytics.enabled"
     * and "k.analytics.stats".
     */
    protected final String BANDANA_ENABLED_KEY;
    protected final String BANDANA_STATS_KEY;
    protected final String BANDANA_PREFIX;

    /**
     * Built on first use by getBandanaContext and then reused.
     */
    private BandanaContext bandanaContext = null;

    protected BandanaManager bandanaManager;
    protected ConfluenceSidManager confluenceSidManager;
    protected SystemInformationService systemInformationService;
    protected PluginAccessor pluginAccessor;
    protected PluginLicenseManager pluginLicenseManager;
    protected SearchManager searchManager;

    public DefaultAnalyticsManager( @ComponentImport BandanaManager bandanaManager,
                                    @ComponentImport ConfluenceSidManager confluenceSidManager,
                                    @ComponentImport SystemInformationService systemInformationService,
                                    @ComponentImport PluginAccessor pluginAccessor,
                                    @ComponentImport PluginLicenseManager pluginLicenseManager,
                                    @ComponentImport SearchManager searchManager )
    {
        this.bandanaManager = bandanaManager;
        this.confluenceSidManager = confluenceSidManager;
        this.systemInformationService = systemInformationService;
        this.pluginAccessor = pluginAccessor;
        this.pluginLicenseManager = pluginLicenseManager;
        this.searchManager = searchManager;

        // The prefix comes from the injected license manager, so it can only be set after the
        // fields above are assigned; each plugin using this class gets its own keys inside the
        // shared context.
        BANDANA_PREFIX = pluginLicenseManager.getPluginKey();
        BANDANA_ENABLED_KEY = BANDANA_PREFIX + ".analytics.enabled";
        BANDANA_STATS_KEY = BANDANA_PREFIX + ".analytics.stats";
    }

    @Override
    public boolean isEnabled()
    {
        // A missing value or a value that isn't a String counts as enabled, so analytics stays on
        // until setEnabled(false) stores "false".
        Object value = bandanaManager.getValue( getBandanaContext(), BANDANA_ENABLED_KEY );
        if ( value instanceof String )
        {
            return Boolean.parseBoolean( (String) value );
        }
        return true;
    }

    @Override
    public void setEnabled( boolean enable )
    {
        // Stored as "true" or "false" so that isEnabled can parse it back with
        // Boolean.parseBoolean.
        bandanaManager.setValue( getBandanaContext(), BANDANA_ENABLED_KEY, Boolean.toString( enable ) );
    }

    @Override
    public boolean isDebugEnabled()
    {
        return log.isDebugEnabled();
    }

    @Override
    public boolean isDevMode()
    {
        return systemInformationService.getConfluenceInfo().isDevMode();
    }

    @Override
    public String getPrefix()
    {
        return BANDANA_PREFIX;
    }

    @Override
    public boolean hasStats()
    {
        return bandanaManager.getValue( getBandanaContext(), BANDANA_STATS_KEY ) != null;
    }

    @Override
    public Map<String, Object> popStats()
    {
        // Reads without removing; the same map is returned again until ackStats runs, and null
        // comes back when nothing is stored.
        Map<String, Object> valuesMap = (Map<String, Object>) bandanaManager.getValue( getBandanaContext(), BANDANA_STATS_KEY );
        if ( log.isDebugEnabled() )
        {
            log.debug( "Popped stats: " + valuesMap );
        }
        return valuesMap;
    }

    @Override
    public void ackStats()
    {
        try
        {
            // Failures are logged and swallowed, so after a failed ack the old stats are still
            // stored and hasStats stays true.
            bandanaManager.removeValue( getBandanaContext(), BANDANA_STATS_KEY );
            if ( log.isDebugEnabled() )
            {
                log.debug( "Acked stats" );
            }
        }
        catch ( Exception ex )
        {
            log.error( "Could not ack stats", ex );
        }
    }

    @Override
    public int countPagesWithMacro(String macroName) {
        // A null, empty or whitespace-only name returns 0 without running a search.
        if(StringUtils.isNoneBlank(macroName)) {
            SearchQuery searchQuery = new MacroUsageQuery(macroName);
            ISearch search;
            // Picks the search type from the host version string, e.g. "8.5.4" uses the Confluence
            // 8 builder and "7.19.0" uses ComalaSearch.
            if(GeneralUtil.getVersionNumber().startsWith(String.valueOf(8))) {
                // Offset 0 and limit 1 fetch at most one hit; the count comes from the search
                // results, not from the fetched page.
                search = new ContentSearchConfluence8CompatibilityBuilder().getContentSearch(searchQuery, null, 0, 1);
            } else {
                search = new ComalaSearch(searchQuery, null, 0, 1);
            }
            try
            {
                SearchResults searchResults = searchManager.search(search);
                // Uses the unfiltered count, so the total number of matching pages is returned
                // even though only one result is fetched.
                return searchResults.getUnfilteredResultsCount();
            }
            catch (InvalidSearchException e)
            {
                // Wraps the checked exception so the interface method needs no throws clause.
                throw new RuntimeException("Error searching for pages containing the macro: " + macroName, e);
            }
        } else {
            return 0;
        }
    }

    @Override
    public void resolveAnalytics()
    {
        if ( !canResolveAnalytics() )
        {
            log.debug( "resolveAnalytics not running as it's disabled" );
            return;
        }
        Map<String, Object> valuesMap = new HashMap<String, Object>();
        // Fields run in array order, defaults first; a field whose name repeats an earlier one
        // overwrites its value in the map, so an extended field can replace a default.
        Arrays.stream( getStatFields() ).forEach( f -> valuesMap.put( f.name, f.processor.execute() ) );

        // Runs after every processor has executed, so a missing mandatory field is only noticed
        // once all stats have been computed.
        Arrays.asList( STAT_INSTANCE_ID, STAT_TIMESTAMP ).forEach( field ->
        {
            if ( !valuesMap.containsKey( field ) )
            {
                throw new RuntimeException(
                        "No <" + field + "> field in provided statFields: it's mandatory" );
            }
        } );

        // For instance id "a1b2" and timestamp 12345 the token is { "instanceId": "a1b2",
        // "timestamp": "12345" }; values are concatenated as they are, without escaping.
        String token = "{ " + "\"" + STAT_INSTANCE_ID + "\": \"" + valuesMap.get( STAT_INSTANCE_ID ) + "\", " + "\""
                        + STAT_TIMESTAMP + "\": \"" + valuesMap.get( STAT_TIMESTAMP ) + "\"" + " }";

        // encrypt returns null on any key or cipher failure, and that null is then stored as the
        // token value.
        String signature = encrypt( token );
        
        valuesMap.put( STAT_BRINEREN_TOKEN, signature );

        // Replaces any stats still stored from an earlier run, acknowledged or not.
        bandanaManager.setValue( getBandanaContext(), BANDANA_STATS_KEY, valuesMap );

        if ( log.isDebugEnabled() )
        {
            log.debug( "Recalculated stats: " + valuesMap );
        }

    }

    @Override
    public long getTimestampAnalyticsEntry(String bandanaKey) {
        // Reads from the global Confluence context, not the plugin context; anything missing or
        // not a Long yields 0.
        Object bandanaEntry = bandanaManager.getValue( new ConfluenceBandanaContext(), bandanaKey );
        if(bandanaEntry != null && bandanaEntry instanceof Long) {
            return (Long) bandanaEntry;
        }
        return 0;
    }

    @Override
    public void setTimestampAnalyticsEntry(String bandanaKey) {
        // Stores the current time in epoch milliseconds, the form getTimestampAnalyticsEntry reads
        // back as a Long.
        bandanaManager.setValue( new ConfluenceBandanaContext(), bandanaKey ,System.currentTimeMillis());
    }

    @Override
    public Object getAnalyticsEntry(String bandanaKey) {
        return bandanaManager.getValue( new ConfluenceBandanaContext(), bandanaKey );
    }

    @Override
    public void setAnalyticsEntry(String bandanaKey, Object bandanaValue) {
        bandanaManager.setValue( new ConfluenceBandanaContext(), bandanaKey, bandanaValue);
    }

    protected BandanaContext getBandanaContext()
    {
        // Created once and reused, so every Bandana call in this class shares the same context
        // object.
        if ( bandanaContext == null )
        {
            bandanaContext = new BandanaContext( BANDANA_CONTEXT );
        }

        return bandanaContext;
    }

    protected StatField[] getStatFields()
    {
        // Defaults come first and extended fields last, which is the order resolveAnalytics
        // evaluates them and why extended fields win on a name clash.
        return (StatField[]) ArrayUtils.addAll( getDefaultStatFields(), getExtendedStatFields() );
    }

    protected StatField[] getDefaultStatFields()
    {
        // Each field's processor runs only when resolveAnalytics evaluates it; the timestamp is
        // epoch milliseconds, the app is the friend apps name for the plugin's own key, and the
        // three content totals come from the system usage info.
        return new StatField[] {
                        new StatField( STAT_INSTANCE_ID, () ->
                        {
                            try
                            {
                                // Hashes the server id with MD5 so the raw id never enters the
                                // stats map; a ConfigurationException gives EMPTY_VALUE instead.
                                return DigestUtils.md5Hex( confluenceSidManager.getSid() );
                            }
                            catch ( ConfigurationException ex )
                            {
                                log.error( "Couldn't get Confluence Sid" );
                                return EMPTY_VALUE;
                            }
                        } ),
                        new StatField( STAT_TIMESTAMP, () -> new Date().getTime() ),
                        new StatField( STAT_APP, () -> getFriendApps()
                                        .getOrDefault( pluginLicenseManager.getPluginKey(), EMPTY_VALUE ) ),
                        new StatField( STAT_CONFLUENCE_VERSION, () -> GeneralUtil.getVersionNumber() ),
                        new StatField( STAT_TOTAL_SPACES,
                                        () -> systemInformationService.getUsageInfo().getTotalSpaces() ),
                        new StatField( STAT_TOTAL_PAGES,
                                        () -> systemInformationService.getUsageInfo().getCurrentContent() ),
                        new StatField( STAT_TOTAL_VERSIONS,
                                        () -> systemInformationService.getUsageInfo().getAllContent() ),
                        new StatField( STAT_LICENSE_SIZE, () -> {
                            // Looks up the host license under "CONF"; when none is found the user
                            // count is reported as 0.
                            License license = LicenseManager.getInstance().getLicense( "CONF" );
                            return license != null ? license.getUsers() : 0;
                        } ),
                        new StatField( STAT_LICENSE_TYPE, () ->{
                            License license = LicenseManager.getInstance().getLicense( "CONF" );
                            // With no license the type is EMPTY_VALUE rather than 0, unlike the
                            // size field above.
                            return license != null ? license.getLicenseType().getNewLicenseTypeName() : EMPTY_VALUE;
                        } ),
                        new StatField( STAT_PLUGIN_LICENSE_SIZE, () ->
                        {
                            if ( pluginLicenseManager.getLicense().isDefined() )
                            {
                                // An installed license without an edition reports 0, keeping it
                                // apart from PLUGIN_LICENSE_UNDEFINED.
                                return pluginLicenseManager.getLicense().get().getEdition().getOrElse( 0 );
                            }
                            return PLUGIN_LICENSE_UNDEFINED;
                        } ),
                        new StatField( STAT_PLUGIN_LICENSE_TYPE, () ->
                        {
                            if ( pluginLicenseManager.getLicense().isDefined() )
                            {
                                PluginLicense license = pluginLicenseManager.getLicense().get();
                                // Checks run in this order, so an evaluation license reports
                                // EVALUATION even when it also carries an error.
                                if ( license.isEvaluation() )
                                {
                                    return LICENSE_TYPE_EVALUATION;
                                }
                                else if ( license.getError().isDefined() )
                                {
                                    return LICENSE_TYPE_ERROR;
                                }
                                else if ( license.isValid() )
                                {
                                    return LICENSE_TYPE_PAID;
                                }
                            }
                            // Reached when there is no license or when a license is neither
                            // evaluation, errored nor valid.
                            return LICENSE_TYPE_INVALID;
                        } ),
                        new StatField( STAT_PLUGIN_VERSION, () -> pluginAccessor
                                        .getPlugin( pluginLicenseManager.getPluginKey() ).getPluginInformation().getVersion() ),
                        new StatField( STAT_FRIEND_APPS, () -> getFriendApps().entrySet().stream()
                                        .filter( entry -> !entry.getKey().equals( pluginLicenseManager.getPluginKey() ) ).filter( entry ->
                                        {
                                            // Drops the plugin's own key and any friend app not
                                            // installed, then joins the remaining values with
                                            // commas; for {a:"A", b:"B", own:"X"} with only a
                                            // installed the result is "A", and an empty string
                                            // when none remain.
                                            return pluginAccessor.getPlugin( entry.getKey() ) != null;
                                        } ).map( entry -> entry.getValue() ).collect( Collectors.joining( "," ) ) ), };
    }

    protected StatField[] getExtendedStatFields()
    {
        // Extension point for subclasses; the default adds no fields.
        return new StatField[] {};
    }

    protected Map<String, String> getFriendApps()
    {
        // Kept as an overridable method so subclasses can change which apps count as friends for
        // both the app and friendApps fields.
        return FriendApps.getFriendApps();
    }


    protected String encrypt( String token )
    {
        try
        {
            // The key is parsed again on each call before encrypting the token.
            return RSA.encrypt( token, RSA.getPublicKeyFromString( PUBLIC_KEY ) );
        }
        catch ( IOException ioEx )
        {
            log.error( "Public key not found", ioEx );
        }
        catch ( GeneralSecurityException gsEx )
        {
            log.error( "Security exception while encrypting", gsEx );
        }

        // Reached only after an IOException or GeneralSecurityException has been logged; callers
        // receive null, not an exception.
        return null;
    }
}
