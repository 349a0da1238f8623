// Stand-in for the vendor library type com.galdalin.confluence.licensing.ConfluenceLicenseManager: an app's licence
// as UPM (PluginLicenseManager) holds it. The app is licensed only with a valid licence; the host's UPM has none.
package com.galdalin.confluence.licensing;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.net.URI;
import java.util.Optional;

public class ConfluenceLicenseManager implements LicenseManager {
    protected final I18nResolver i18nResolver;
    protected final PluginLicenseManager pluginLicenseManager;
    protected final PluginAccessor pluginAccessor;
    protected final SystemInformationService systemInformationService;
    protected final LicenseService licenseService;

    public ConfluenceLicenseManager(I18nResolver i18nResolver, PluginLicenseManager pluginLicenseManager, PluginAccessor pluginAccessor,
                                    SystemInformationService systemInformationService, LicenseService licenseService) {
        this.i18nResolver = i18nResolver;
        this.pluginLicenseManager = pluginLicenseManager;
        this.pluginAccessor = pluginAccessor;
        this.systemInformationService = systemInformationService;
        this.licenseService = licenseService;
    }

    @Override
    public boolean isLicensed() { return getLicense().map(PluginLicense::isValid).orElse(false); }

    @Override
    public Optional<PluginLicense> getLicense() {
        return pluginLicenseManager.getLicense().isDefined() ? Optional.of(pluginLicenseManager.getLicense().get()) : Optional.empty();
    }

    @Override
    public String getAppKey() { return pluginLicenseManager.getPluginKey(); }

    @Override
    public String getAppName() {
        Plugin plugin = pluginAccessor.getPlugin(getAppKey());
        return plugin == null ? getAppKey() : plugin.getName();
    }

    @Override
    public boolean isDevelopmentMode() { return systemInformationService.getConfluenceInfo().isDevMode(); }

    /** Where an administrator manages the app's licence. */
    public URI getPluginManagementUri() { return URI.create("/plugins/servlet/upm"); }

    @Override
    public String getLicenseMessageHtml() { return isLicensed() ? "" : getAppName() + ": no valid licence. " + getPluginManagementUri(); }
}
