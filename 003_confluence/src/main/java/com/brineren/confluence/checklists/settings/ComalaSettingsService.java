/*
 * Stores and retrieves global configuration values, each addressed by a string key.
 */
package com.brineren.confluence.checklists.settings;

/**
 *
 * Global settings service
 *
 */
public interface ComalaSettingsService {

    void saveGlobalConfig(String key, Object data);
    Object loadGlobalConfig(String key);

}
