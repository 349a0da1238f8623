/*
 * Answers licensing questions for the checklist plugin through the injected plugin license
 * manager, and renders a Velocity license message. A license counts as valid when one is present
 * and it reports no error. Development mode needs two JVM system properties and also a Confluence
 * license whose old-model type maps to DEVELOPER or TESTING in the newer license type enum.
 */
package com.brineren.confluence.checklists.license;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.license.License;
import com.atlassian.license.LicenseManager;
import com.atlassian.license.LicenseType;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.Map;

/**
 * Manage license checks
 */
public class DefaultChecklistLicenseManager implements ChecklistLicenseManager {
    private final I18nResolver i18nResolver;
    private final PluginLicenseManager licenseManager;

    private static final String LICENSE_MSG_TEMPLATE = "templates/licenseMessage.vm";

    public DefaultChecklistLicenseManager(final I18nResolver i18nResolver, final PluginLicenseManager licenseManager) {
        this.i18nResolver = i18nResolver;
        this.licenseManager = licenseManager;
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return licenseManager.getLicense();
    }

    /**
     * Checks if plugin is correctly licensed
     * 
     * @return boolean
     */
    @Override
    public boolean isLicensed() {
        // The license is fetched a second time below instead of reusing this result.
        if (licenseManager.getLicense().isDefined()) {
            // Here the option is known to be defined, so get() has a value.
            final PluginLicense pluginLicense = licenseManager.getLicense().get();
            // A present license with any error still counts as unlicensed.
            if (!pluginLicense.getError().isDefined())
                return true;
        }
        return false;
    }

    @Override
    public String getLicenseMessageHtml() {
        // The default macro context is extended with this manager, the resolver and the license
        // option, so the template can call back into isLicensed and read the license itself.
        final Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
        contextMap.put("licenseManager", this);
        contextMap.put("i18nResolver", i18nResolver);
        contextMap.put("license", getLicense());
        return VelocityUtils.getRenderedTemplate(LICENSE_MSG_TEMPLATE, contextMap);
    }

    /**
     * This method checks if the code is running in development mode.
     * 
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean isDevelopmentMode() {
        // A property that is missing defaults to "false". parseBoolean is true only for "true" in
        // any case, so a value such as "yes" counts as false.
        boolean isAtlassianDevMode = Boolean.parseBoolean(System.getProperty("atlassian.dev.mode", "false"));
        boolean isBrinerenDevMode = Boolean.parseBoolean(System.getProperty("brineren.dev", "false"));
        // All three conditions must hold. For example, both properties set to true under a
        // commercial license still gives false.
        return isAtlassianDevMode && isBrinerenDevMode && isConfluenceDevLicence();
    }

    /**
     * This method checks if current licence is DEVELOPER or TESTING (Old licence model)
     */
    private boolean isConfluenceDevLicence() {
        // The global old-model license manager is looked up under the "CONF" key. A missing
        // license or a missing type falls through to false.
        License confluenceLicense = LicenseManager.getInstance().getLicense("CONF");
        if (confluenceLicense != null) {
            LicenseType licenseType = confluenceLicense.getLicenseType();
            if (licenseType != null) {
                // The old type is mapped by name onto the newer LicenseType enum, and only its
                // DEVELOPER and TESTING constants count as development licenses.
                com.atlassian.extras.api.LicenseType type = com.atlassian.extras.api.LicenseType.valueOf(licenseType
                        .getNewLicenseTypeName());
                if (com.atlassian.extras.api.LicenseType.DEVELOPER.equals(type)
                        || com.atlassian.extras.api.LicenseType.TESTING.equals(type)) {
                    return true;
                }
            }
        }
        return false;
    }
}
