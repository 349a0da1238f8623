/*
 * Extends the shared license manager with Confluence-specific output: a link to this app's page in
 * the plugin manager and rendered license HTML. The base class supplies the app key, name, license
 * and i18nResolver. This class adds the application base URL and a Velocity template.
 */
package com.brineren.confluence.publishing.license;

import com.galdalin.confluence.licensing.ConfluenceLicenseManager;
import com.galdalin.confluence.licensing.LicenseManager;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.net.URI;
import java.util.Map;

public class AdhocPublishingLicenseManager extends ConfluenceLicenseManager implements LicenseManager {

  private final ApplicationProperties applicationProperties;

  public AdhocPublishingLicenseManager(
      final I18nResolver i18nResolver, final PluginLicenseManager licenseManager,
      final PluginAccessor pluginAccessor,
      final SystemInformationService systemInformationService,
      final LicenseService licenseService,
      final ApplicationProperties applicationProperties) {
    super(i18nResolver, licenseManager, pluginAccessor, systemInformationService, licenseService);
    this.applicationProperties = applicationProperties;
  }

  @Override
  public URI getPluginManagementUri() {
    String pluginKey = getAppKey();
    // With base URL B and app key K the result is B/plugins/servlet/upm?fragment=manage/K.
    // URI.create throws IllegalArgumentException if that string is not a valid URI. normalize()
    // removes "." and ".." path segments.
    return URI.create(applicationProperties.getBaseUrl(UrlMode.AUTO) + "/plugins/servlet/upm?fragment=manage/" + pluginKey).normalize();
  }

  @Override
  public String getLicenseMessageHtml() {
    // Starts from the default Velocity context so the template also sees the standard Confluence
    // objects.
    Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
    contextMap.put("appName", getAppName());
    contextMap.put("appKey", getAppKey());
    // Passing this manager lets the template call back into its methods while rendering.
    contextMap.put("licenseManager", this);
    contextMap.put("i18nResolver", i18nResolver);
    contextMap.put("license", getLicense());
    return VelocityUtils.getRenderedTemplate("/templates/com/brineren/publishing/vm/license-info.vm", contextMap);
  }
}
