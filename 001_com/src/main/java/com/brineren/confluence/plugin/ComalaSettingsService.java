package com.brineren.confluence.plugin;

/**
 * Reads and writes add-on level settings as string key/value pairs.
 */
public interface ComalaSettingsService {

	/**
	 * adds (or sets) the setting at the Add On level
	 * 
	 * @param key   - setting key
	 * @param value - setting value
	 */
	void addSetting(String key, String value);

	/**
	 * get the setting value at the Add On level
	 * 
	 * @param key - setting key
	 * @return the setting value, or null if the settings are not available
	 */
	String getSetting(String key);

}
