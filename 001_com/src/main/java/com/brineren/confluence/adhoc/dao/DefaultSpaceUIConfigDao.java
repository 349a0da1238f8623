/*
 * Saves and loads per-space report column settings in Bandana, under a key made from the plugin
 * key and the space key, inside that space's context. Writes always store a JSON string. Reads
 * accept either that JSON string or a HashMap of column settings. Either way the result is rebuilt
 * as a new SpaceReportSettings bound to the feature manager. A missing value, any other type or
 * JSON that fails to parse gives default settings instead of null.
 */
package com.brineren.confluence.adhoc.dao;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflowreports.model.SpaceReportColumn;
import com.brineren.confluence.workflowreports.model.SpaceReportSettings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class DefaultSpaceUIConfigDao implements SpaceUIConfigDao
{
	private static final String SPACE_UI_CONFIG_PREFIX = ".spaceUIConfig.";
	private static final Logger log = Logger.getLogger(DefaultSpaceUIConfigDao.class);

	private final BandanaManager bandanaManager;
	private final WorkflowsFeatureManager workflowsFeatureManager;

	public DefaultSpaceUIConfigDao(BandanaManager bandanaManager, WorkflowsFeatureManager workflowsFeatureManager)
	{
		this.bandanaManager = bandanaManager;
		this.workflowsFeatureManager = workflowsFeatureManager;
	}

	@Override
	public SpaceReportSettings getSpaceUIConfig(String spaceKey)
	{
		// With plugin key "p" and space "DS" the key is "p.spaceUIConfig.DS"; a null value fails
		// both instanceof checks and falls through to defaults.
		Object obj = bandanaManager.getValue(getBandanaContext(spaceKey), makeKey(spaceKey, workflowsFeatureManager.getPluginKey()));
		if (obj instanceof String)
		{
			SpaceReportSettings existingSpaceReportSettings = deserializeSpaceReportSettings((String) obj);
			// A null here means parsing failed, so control falls through to the default settings.
			if (existingSpaceReportSettings != null)
				return new SpaceReportSettings(existingSpaceReportSettings.getSettings(), workflowsFeatureManager);
		}
		else if (obj instanceof HashMap){
			// Unchecked cast: entries are assumed to be column settings keyed by String.
			Map<String, SpaceReportColumn> existingSettingsMap = (Map<String, SpaceReportColumn>) obj;
			return new SpaceReportSettings(existingSettingsMap, workflowsFeatureManager);
		}
		return new SpaceReportSettings(workflowsFeatureManager);
	}

	@Override
	public void setSpaceUIConfig(String spaceKey, SpaceReportSettings settings)
	{
		// If serialization fails the helper returns null, so null is what gets stored.
		bandanaManager.setValue(getBandanaContext(spaceKey), makeKey(spaceKey, workflowsFeatureManager.getPluginKey()), serializeSpaceReportSettings(settings));
	}

	private String makeKey(String spaceKey, String pluginKey)
	{
		return pluginKey + SPACE_UI_CONFIG_PREFIX + spaceKey;
	}

	private String serializeSpaceReportSettings(SpaceReportSettings data)
	{
		ObjectMapper mapper = new ObjectMapper();
		// Properties that are null are left out of the written JSON.
		mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);

		String jsonData = null;
		try
		{
			jsonData = mapper.writeValueAsString(data);
		}
		catch (Exception e)
		{
			log.error("SpaceReportSettings could not be serialized", e);
		}

		return jsonData;
	}

	private SpaceReportSettings deserializeSpaceReportSettings(String json)
	{
		SpaceReportSettings srsObj = null;
		ObjectMapper mapper = new ObjectMapper();
		mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);

		try
		{
			srsObj = mapper.readValue(json, SpaceReportSettings.class);
		} catch	(IOException | NullPointerException e)
		{
			// Only IOException and NullPointerException are caught here; the method then returns
			// null, and any other runtime exception propagates to the caller.
			log.error("SpaceReportSettings could not be deserialized", e);
		}
		return srsObj;
	}
	
	/**
	 * Reads and writes both take their context from here, so a subclass override changes where
	 * both operate.
	 */
	protected BandanaContext getBandanaContext(String spaceKey)
	{
		return new ConfluenceBandanaContext(spaceKey);
	}
}
