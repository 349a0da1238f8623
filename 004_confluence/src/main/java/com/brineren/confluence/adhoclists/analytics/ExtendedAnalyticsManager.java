/*
 * Serves as the analytics manager under a non-evaluation license, adding only a start-up step that
 * seeds the enabled flag from the global plugin configuration.
 */
package com.brineren.confluence.adhoclists.analytics;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.brineren.confluence.adhoclists.module.GlobalConfigManager;

import org.springframework.beans.factory.InitializingBean;

public class ExtendedAnalyticsManager extends AbstractBoardsAnalyticsManager implements InitializingBean {

    private GlobalConfigManager globalConfigManager;

    public ExtendedAnalyticsManager(BandanaManager bandanaManager, ConfluenceSidManager confluenceSidManager, SystemInformationService systemInformationService, PluginAccessor pluginAccessor, PluginLicenseManager pluginLicenseManager, SearchManager searchManager, GlobalConfigManager globalConfigManager) {
        super(bandanaManager, confluenceSidManager, systemInformationService, pluginAccessor, pluginLicenseManager, searchManager);
        this.globalConfigManager = globalConfigManager;
    }

    @Override
    public void afterPropertiesSet() {
        if (globalConfigManager != null) {
            setEnabled(!globalConfigManager.loadGlobalConfig().isNoStats());
        }
    }
}
