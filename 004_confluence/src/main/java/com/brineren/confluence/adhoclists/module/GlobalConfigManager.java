/*
 * Contract for saving and loading the plugin-wide settings as one GlobalConfig object.
 */
package com.brineren.confluence.adhoclists.module;

import com.brineren.confluence.adhoclists.model.GlobalConfig;

public interface GlobalConfigManager {

    void storeGlobalConfig(GlobalConfig globalConfig);

    GlobalConfig loadGlobalConfig();
}
