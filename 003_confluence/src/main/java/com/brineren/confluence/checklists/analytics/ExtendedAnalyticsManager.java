/*
 * Manager used for non-evaluation licenses. It adds nothing to ListAnalyticsManager, so it keeps
 * the checklist macro counts plus the enabling and toggle behaviour it inherits, unlike the
 * evaluation manager.
 */
package com.brineren.confluence.checklists.analytics;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;

public class ExtendedAnalyticsManager extends ListAnalyticsManager {

    /**
     * Passes all six services unchanged to the shared base.
     */
    public ExtendedAnalyticsManager(
            final BandanaManager bandanaManager,
            final ConfluenceSidManager confluenceSidManager,
            final SystemInformationService systemInformationService,
            final PluginAccessor pluginAccessor,
            final PluginLicenseManager pluginLicenseManager,
            final SearchManager searchManager)
    {
        super(bandanaManager, confluenceSidManager, systemInformationService,
                pluginAccessor, pluginLicenseManager, searchManager);
    }
}
