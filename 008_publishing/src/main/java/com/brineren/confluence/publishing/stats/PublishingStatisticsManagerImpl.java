/*
 * Persists the statistics switch in Bandana under a fixed key and, once Spring has set the bean
 * up, chooses a ua key from the Confluence license type.
 */
package com.brineren.confluence.publishing.stats;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.license.License;
import com.atlassian.license.LicenseManager;
import com.atlassian.license.LicenseType;
import com.brineren.confluence.publishing.bandana.BrinerenBandanaContext;

import org.springframework.beans.factory.InitializingBean;

public class PublishingStatisticsManagerImpl implements PublishingStatisticsManager, InitializingBean
{

    protected static final String PRODUCTION_UA = "";
    protected static final String DEV_UA = "";
    protected static final String STATS_BANDANA_KEY = "publising.stats.enabled";
    private static final BrinerenBandanaContext bandanaContext = new BrinerenBandanaContext();

    protected String uaKey;

    protected final BandanaManager bandanaManager;

    public PublishingStatisticsManagerImpl(BandanaManager bandanaManager)
    {
        this.bandanaManager = bandanaManager;
    }

    public String getUAKey()
    {
        return uaKey;
    }

    @Override
    public void enableStats(boolean enabled)
    {
        // Stored as the string true or false, which is the form isStatsEnabled parses.
        bandanaManager.setValue(bandanaContext, STATS_BANDANA_KEY, Boolean.valueOf(enabled).toString());
    }

    @Override
    public boolean isStatsEnabled()
    {
        final Object value = bandanaManager.getValue(bandanaContext, STATS_BANDANA_KEY);

        // Any value that is not a String, including no value at all, counts as enabled, so
        // statistics default to on until enableStats(false) is called.
        return (value instanceof String)
                ? Boolean.parseBoolean((String)value)
                : true;
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        // If no CONF license is found, uaKey is left unset and getUAKey returns null.
        final License confluenceLicense = LicenseManager.getInstance().getLicense("CONF");

        if (confluenceLicense != null)
        {
            final LicenseType licenseType = confluenceLicense.getLicenseType();
            final com.atlassian.extras.api.LicenseType type = com.atlassian.extras.api.LicenseType.valueOf(licenseType.getNewLicenseTypeName());
            // Developer and testing licenses get DEV_UA; every other type gets PRODUCTION_UA.
            uaKey = type.equals(com.atlassian.extras.api.LicenseType.DEVELOPER) || type.equals(com.atlassian.extras.api.LicenseType.TESTING) ? DEV_UA : PRODUCTION_UA;
        }
    }
}
