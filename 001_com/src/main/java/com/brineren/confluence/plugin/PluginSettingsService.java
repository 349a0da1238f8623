/*
 * Stores and reads add-on level string settings through the SAL plugin settings factory, using the
 * key returned by WorkflowsFeatureManager.getPluginKey() as the settings namespace. Both methods
 * ask the factory for a fresh settings object on every call, so nothing is cached between calls.
 * When the factory yields no settings object, a write is dropped with a warning and a read returns
 * null with an error log.
 */
package com.brineren.confluence.plugin;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.brineren.confluence.license.WorkflowsFeatureManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PluginSettingsService implements ComalaSettingsService {

	private final static Logger log = LoggerFactory.getLogger(PluginSettingsService.class);

	private final PluginSettingsFactory pluginSettingsFactory;

	private final WorkflowsFeatureManager workflowsFeatureManager;

	public PluginSettingsService(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
								 WorkflowsFeatureManager workflowsFeatureManager) {
		this.pluginSettingsFactory = pluginSettingsFactory;
		this.workflowsFeatureManager = workflowsFeatureManager;
	}

	@Override
	public void addSetting(String key, String value) {

		// The namespace comes from the feature manager's plugin key, so settings written here are
		// visible to getSetting only under that same key.
		PluginSettings pluginSettings = pluginSettingsFactory.createSettingsForKey(workflowsFeatureManager.getPluginKey());

		if(pluginSettings != null) {
			pluginSettings.put(key, value);
		} else {
			// The write is skipped rather than failing, so callers get no signal beyond this log
			// line.
			log.warn("Could not be added the addon setting {} with value {}", key, value);
		}

	}

	@Override
	public String getSetting(String key) {

		PluginSettings pluginSettings = pluginSettingsFactory.createSettingsForKey(workflowsFeatureManager.getPluginKey());

		if(pluginSettings == null) {
			log.error("Plugin settings component is not available");
			// Returning null here matches the interface contract for unavailable settings.
			return null;
		}

		// Values are assumed to have been stored as strings, as addSetting does; a stored value of
		// any other type would make this cast throw ClassCastException.
		return (String) pluginSettings.get(key);
	}

}
