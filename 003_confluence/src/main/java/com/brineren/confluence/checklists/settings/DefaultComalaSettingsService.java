/*
 * Implements the settings contract on top of SAL plugin settings, writing and reading values in
 * the global scope under the caller's key.
 */
package com.brineren.confluence.checklists.settings;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import org.springframework.stereotype.Component;

/**
 * The Service to save global configuration
 *
 *
 */

@Component
public class DefaultComalaSettingsService implements ComalaSettingsService {

    private final PluginSettingsFactory pluginSettingsFactory;

    /**
     * The factory is injected as a component imported from the host application.
     */
    public DefaultComalaSettingsService(@ComponentImport final PluginSettingsFactory pluginSettingsFactory) {

        this.pluginSettingsFactory = pluginSettingsFactory;

    }


    @Override
    public void saveGlobalConfig(String key, Object data) {
        // A settings object is taken from the factory on every call, so none is cached between a
        // save and a later load.
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        pluginSettings.put(key, data);
    }

    @Override
    public Object loadGlobalConfig(String key) {
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        return pluginSettings.get(key);
    }



}
