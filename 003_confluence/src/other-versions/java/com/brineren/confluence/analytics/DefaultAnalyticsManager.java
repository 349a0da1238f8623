/*
 * Gathers usage statistics for the Confluence instance and this plugin into a map and adds an
 * encrypted token built from the instance id and timestamp. The map is stored in Bandana under a
 * key derived from the plugin key. The expected cycle is: resolveAnalytics computes and stores the
 * map, hasStats and popStats read it, and ackStats deletes it. An enabled flag lives in the same
 * context and reads as true when it is absent. Subclasses add fields through
 * getExtendedStatFields.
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
		
	private static final Logger log = LoggerFactory.getLogger(DefaultAnalyticsManager.class);
		
	/**
	 * PEM text of the public key that encrypt parses on each call. It is not final, so it can be
	 * reassigned at run time.
	 */
	protected static String PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----\n" +
			"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8wQ8Zu4hOHHDrVVIJjlQ\n" + 
			"3+V2IYTSnFYyJQtYDXcdtGb29OYOwhnGhqaHsDqGeOwuSJlBmGyuH65NXBm6DWcs\n" + 
			"5L/8/pQRl83NDGDUWrxh0UZEDn4o2WaIXO3RmHaSNLVzzAUl3RdIWsix6j0KcB9A\n" + 
			"4Ne6U2CHYV5yb2pWsdjROumpQVQrStTFX80M+2MHI+I2rz6ZhCsW8zUhsuedFZHU\n" + 
			"UqU1m5gldccleuD/NvD1UvObN6OP1yixvNo7C6CvOZD/2HOuk2KfH1kaUahd7J1h\n" + 
			"52fkjb1I0qjlnCPVHDG1ywnlAvQO3EDzBXoYPWfCa4N2CU68vFeFGOl+vbcq1WG3\n" + 
			"JQIDAQAB\n" + 
			"-----END PUBLIC KEY-----";
	
	/**
	 * Placeholder used whenever a stat value cannot be obtained.
	 */
	public static final String EMPTY_VALUE = "---";
	public static final String STAT_INSTANCE_ID = "instanceId";
	public static final String STAT_TIMESTAMP = "timestamp";
	public static final String STAT_BRINEREN_TOKEN = "brinerenToken";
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
	 * Reported as the plugin license size when no plugin license is defined at all.
	 */
	public static final int PLUGIN_LICENSE_UNDEFINED = -1;
	public static final String LICENSE_TYPE_INVALID = "INVALID";
	public static final String LICENSE_TYPE_EVALUATION = "EVALUATION";
	public static final String LICENSE_TYPE_PAID = "PAID";
	public static final String LICENSE_TYPE_ERROR = "ERROR";
	
	/**
	 * One fixed context name for every instance of this class. Keys are prefixed with the plugin
	 * key, so entries from different plugin keys do not collide in it.
	 */
	protected static final String BANDANA_CONTEXT = "_BRINEREN";

	protected final String BANDANA_ENABLED_KEY;
	protected final String BANDANA_STATS_KEY;
	protected final String BANDANA_PREFIX;

	private BandanaContext  bandanaContext = null;

	protected BandanaManager bandanaManager;
	protected ConfluenceSidManager confluenceSidManager;
	protected SystemInformationService systemInformationService;
	protected PluginAccessor pluginAccessor;
	protected PluginLicenseManager pluginLicenseManager;
	protected SearchManager searchManager;



	public DefaultAnalyticsManager(@ComponentImport BandanaManager bandanaManager,
			@ComponentImport ConfluenceSidManager confluenceSidManager,
			@ComponentImport SystemInformationService systemInformationService,
			@ComponentImport PluginAccessor pluginAccessor,
			@ComponentImport PluginLicenseManager pluginLicenseManager,
			@ComponentImport SearchManager searchManager)
	{
		this.bandanaManager=bandanaManager;
		this.confluenceSidManager=confluenceSidManager;
		this.systemInformationService=systemInformationService;
		this.pluginAccessor=pluginAccessor;
		this.pluginLicenseManager=pluginLicenseManager;
		this.searchManager=searchManager;
		// All keys derive from the plugin key. For a key "k", the flag lives at
		// "k.analytics.enabled" and the stats at "k.analytics.stats".
		this.BANDANA_PREFIX=pluginLicenseManager.getPluginKey();
		this.BANDANA_ENABLED_KEY=BANDANA_PREFIX + ".analytics.enabled";
		this.BANDANA_STATS_KEY=BANDANA_PREFIX + ".analytics.stats";

	}

	@Override
	public boolean isEnabled()
	{
		Object value=this.bandanaManager.getValue(this.getBandanaContext(), BANDANA_ENABLED_KEY);
		// setEnabled stores a String, so only strings are parsed. "TRUE" in any case gives true,
		// any other string gives false, and a missing or non-string value falls through to true.
		if (value instanceof String)
			return Boolean.parseBoolean((String)value);

		//Assume true when non-existent
		return true;			
	}

	@Override
	public void setEnabled(boolean enable)
	{								
		this.bandanaManager.setValue(this.getBandanaContext(), BANDANA_ENABLED_KEY, Boolean.toString(enable));
	}

	@Override
	public boolean isDebugEnabled()
	{
		return log.isDebugEnabled();
	}			

	@Override
	public boolean isDevMode()
	{
		return this.systemInformationService.getConfluenceInfo().isDevMode();
	}

	@Override
	public String getPrefix()
	{
		return this.BANDANA_PREFIX;
	}

	//Stat handling
	@Override
	public boolean hasStats()
	{				
		// Any stored value counts, whatever its type.
		return this.bandanaManager.getValue(this.getBandanaContext(), BANDANA_STATS_KEY) != null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String,Object> popStats()
	{
		// Reads the stored map without removing it, so repeated calls return the same map until
		// ackStats runs. It returns null when nothing is stored.
		Map<String,Object> valuesMap = (Map<String,Object>) this.bandanaManager.getValue(this.getBandanaContext(),BANDANA_STATS_KEY);			

		if (log.isDebugEnabled())
			log.debug("Popped stats: " + valuesMap);				

		return valuesMap;
	}

	@Override
	public void ackStats()
	{
		// A failure is logged and swallowed. The stats then stay stored, and the next popStats
		// returns them again.
		try
		{
			this.bandanaManager.removeValue(this.getBandanaContext(), BANDANA_STATS_KEY);

			if (log.isDebugEnabled())
				log.debug("Acked stats");

		}
		catch(Exception ex)
		{
			log.error("Could not ack stats", ex);
		}
	}

	@Override
	public int countPagesWithMacro(String macroName)
	{
		//Search pages with macro.
		if (StringUtils.isNoneBlank(macroName))
		{
			SearchQuery sq;
			sq = new MacroUsageQuery(macroName);				

			Object contentSearch;
			//Depending on Confluence version we search differently
			if (GeneralUtil.getVersionNumber().startsWith(String.valueOf(8)))
				contentSearch = new ContentSearchConfluence8CompatibilityBuilder().getContentSearch(sq, null, 0, 1);
			else
				contentSearch = new ComalaSearch(sq, null, 0, 1);

			try 
			{
				SearchResults searchResults;
				searchResults = searchManager.search((ISearch) contentSearch);								
				// Only the unfiltered count on the results object is returned; no result items are
				// read.
				return searchResults.getUnfilteredResultsCount();
			}
			catch (InvalidSearchException e) 
			{						
				// Rethrown as an unchecked exception, so callers of this method see a
				// RuntimeException instead of InvalidSearchException.
				throw new RuntimeException("Error searching for pages containing the macro: " + macroName , e);
			}
		}

		return 0;
	}

	@Override
	public void resolveAnalytics()
	{
		// When analytics cannot be resolved, this returns before anything is computed, and the
		// stored stats stay as they were.
		if (!this.canResolveAnalytics())
		{
			log.debug("resolveAnalytics not running as it's disabled");
			return;
		}
		
		Map<String,Object> valuesMap = new HashMap<String,Object>();

		//We fill the values
		Arrays.stream(this.getStatFields()).forEach(f -> valuesMap.put(f.name, f.processor.execute() ));

		//We make sure instanceId & timestamp exist is the values provided by this implementation
		Arrays.asList(new String[] {"instanceId", "timestamp"}).forEach(field ->
		{
			// This check runs before anything is stored, so a failure leaves the previous stats in
			// place.
			if (!valuesMap.containsKey(field))
				throw new RuntimeException("No <" + field + "> field in provided statFields: it's mandatory");
		});

		//First we generate a token out of instanceId & timestamp
		String token = "{ \"instanceId\": \"" + valuesMap.get("instanceId") + "\", \"timestamp\": \"" + valuesMap.get("timestamp") + "\" }";
		//Then we encrypt it with our public key.
		String signature = this.encrypt(token);					
		// encrypt returns null when it fails. The token entry can therefore be null, and the map
		// is still stored.
		valuesMap.put(STAT_BRINEREN_TOKEN,signature);				
		// Overwrites any stats that have not been acknowledged yet.
		this.bandanaManager.setValue(this.getBandanaContext(), BANDANA_STATS_KEY, valuesMap);

		if (log.isDebugEnabled())
			log.debug("Recalculated stats: " + valuesMap);
	}

	@Override
	public long getTimestampAnalyticsEntry(String bandanaKey)
	{
		// Uses the global Confluence context, not this plugin's context. Only a Long counts; a
		// missing value or any other type gives 0.
		Object bandanaEntry = bandanaManager.getValue(new ConfluenceBandanaContext(), bandanaKey);		
		if (bandanaEntry != null && (bandanaEntry instanceof Long))
			return (long)bandanaEntry;
		
		return 0;		
	}
	
	@Override
	public void setTimestampAnalyticsEntry(String bandanaKey)
	{
		// Stores the time as a Long, which is the type getTimestampAnalyticsEntry accepts.
		bandanaManager.setValue(new ConfluenceBandanaContext(), bandanaKey, System.currentTimeMillis());
	}
	
	@Override
	public Object getAnalyticsEntry(String bandanaKey)
	{
		return bandanaManager.getValue(new ConfluenceBandanaContext(), bandanaKey);						
	}
	
	@Override
	public void setAnalyticsEntry(String bandanaKey, Object bandanaValue)
	{
		bandanaManager.setValue(new ConfluenceBandanaContext(), bandanaKey, bandanaValue);
	}
	
	/**
	 * Created lazily on first use and reused afterwards.
	 */
	protected BandanaContext getBandanaContext() {
		if (bandanaContext == null) {
			this.bandanaContext = new BandanaContext(BANDANA_CONTEXT);				
		} 			
		return bandanaContext;
	}

	protected StatField[] getStatFields()
	{
		// Default fields come first and extended fields after them, and resolveAnalytics relies on
		// that order for overrides.
		return (StatField[]) ArrayUtils.addAll(this.getDefaultStatFields(),this.getExtendedStatFields());
	}

	protected StatField[] getDefaultStatFields()
	{
		return new StatField[]
		{				
				//MD5 of confluence sid - don't use SEN/Tenant Id. Unique id of confluence instance
				new StatField("instanceId", () -> 
				{					
					try {
						// MD5 hex of the server id, so it is always 32 hex characters when the id
						// is available.
						return DigestUtils.md5Hex(this.confluenceSidManager.getSid());
					} 
					catch (ConfigurationException e) {					
						// On failure the instance id becomes EMPTY_VALUE, and that placeholder
						// then ends up in the token.
						log.error("Couldn't get Confluence Sid");
					}
					return EMPTY_VALUE;
				}),					
				new StatField("timestamp", () -> new Date().getTime()),					
				new StatField(STAT_APP, () -> getFriendApps().getOrDefault(pluginLicenseManager.getPluginKey(),EMPTY_VALUE)),
				new StatField(STAT_CONFLUENCE_VERSION, () -> GeneralUtil.getVersionNumber()),
				new StatField(STAT_TOTAL_SPACES, () -> this.systemInformationService.getUsageInfo().getTotalSpaces()),
				new StatField(STAT_TOTAL_PAGES, () ->   this.systemInformationService.getUsageInfo().getCurrentContent()),
				new StatField(STAT_TOTAL_VERSIONS, () -> this.systemInformationService.getUsageInfo().getAllContent()),
				new StatField(STAT_LICENSE_SIZE, () ->
				{
					License license = LicenseManager.getInstance().getLicense("CONF");
					// The user count from the Confluence license, or 0 when there is no license.
					return (license != null) ? license.getUsers() : 0;
				}),
				new StatField(STAT_LICENSE_TYPE, () ->
				{
					License license = LicenseManager.getInstance().getLicense("CONF");
					return (license != null) ? license.getLicenseType().getNewLicenseTypeName() : EMPTY_VALUE;										
				}),
				new StatField(STAT_PLUGIN_LICENSE_SIZE, () ->
				{
					if (pluginLicenseManager.getLicense().isDefined())					
					{
						PluginLicense license = pluginLicenseManager.getLicense().get();
						// The edition of a defined plugin license, or 0 when it has none.
						return (int)license.getEdition().getOrElse(0);
					}
					return PLUGIN_LICENSE_UNDEFINED;
				}),
				new StatField(STAT_PLUGIN_LICENSE_TYPE, () ->
				{
					if (pluginLicenseManager.getLicense().isDefined())					
					{
						PluginLicense license = pluginLicenseManager.getLicense().get();				
						// The checks go in order: an evaluation license reports EVALUATION even if
						// it also has an error, and an error beats validity. A defined license
						// that matches none of the three reports INVALID.
						if (license.isEvaluation())
							return LICENSE_TYPE_EVALUATION;

						if (license.getError().isDefined())
							return LICENSE_TYPE_ERROR;

						if (license.isValid())
							return LICENSE_TYPE_PAID;							
					}
					return LICENSE_TYPE_INVALID;
				}),
				new StatField(STAT_PLUGIN_VERSION, () -> pluginAccessor.getPlugin(pluginLicenseManager.getPluginKey()).getPluginInformation().getVersion()),

				new StatField(STAT_FRIEND_APPS, () -> getFriendApps().entrySet().stream ()
						.filter(entry -> !entry.getKey().equals(pluginLicenseManager.getPluginKey()))
						.filter(entry -> pluginAccessor.getPlugin(entry.getKey()) != null)
						.map(entry -> entry.getValue())
						.collect(Collectors.joining(",")))
		};
	}

	protected StatField[] getExtendedStatFields()
	{
		// Hook for subclasses; the default adds no fields.
		return new StatField[]
		{

		};
	}

	protected Map<String,String> getFriendApps()
	{
		return FriendApps.getFriendApps();
	}

	protected String encrypt(String token)
	{
		try
		{
			// Parses the key on every call. Any IOException or GeneralSecurityException is logged
			// and null is returned.
			return RSA.encrypt(token, RSA.getPublicKeyFromString(PUBLIC_KEY));
		}
		catch (IOException ioEx) {
			log.error("Public key not found", ioEx);
		}
		catch (GeneralSecurityException gsEx) {
			log.error("Security exception while encrypting", gsEx);
		}
		return null;
	}

}
