/*
 * Records which build of the app is installed and whether the installation counts as new, using
 * Bandana storage in both the global context and an app-specific context. The constructor reads
 * the previously stored build number, sets the new-install flag from it and the app-specific
 * version key, and only when the stored build differs from the running plugin version writes the
 * new build in both contexts plus a first-seen timestamp for it. All of this happens in the
 * constructor, so it runs each time the component is created.
 */
package com.brineren.confluence.adhoc;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.keys.UpgradePropertiesKeys;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UpgradeManager {
    private static final Logger log = LoggerFactory.getLogger(UpgradeManager.class);
    private static final String CURRENT_INSTALLED_BUILD_KEY = "com.brineren.awp.currentbuild";
    private static final String PREVIOUS_INSTALL_KEY_PREFIX = "com.brineren.awp.installhistory.";
    /**
     * Returned by getCurrentBuildNumber when no build is stored or the stored text is not a
     * number; the install check reads it as no earlier install.
     */
    private static final int NO_VERSION = -1;

    private final BandanaManager bandanaManager;
    private final WorkflowsFeatureManager workflowsFeatureManager;

    public UpgradeManager(@ComponentImport BandanaManager bandanaManager, WorkflowConfigurationManager workflowConfigurationManager, WorkflowsFeatureManager workflowsFeatureManager) {
        this.bandanaManager = bandanaManager;
        this.workflowsFeatureManager = workflowsFeatureManager;

        // Read before anything is written, so the new-install check below sees what the previous
        // run left.
        int previousBuildNumber = getCurrentBuildNumber();

        checkApplicationInstallationStatus(previousBuildNumber);

        // For example a stored build 100 with running version 101 writes 101 to both build keys
        // and adds a history entry for 101; equal numbers write nothing here, and NO_VERSION
        // differs from any version except -1.
        if (previousBuildNumber != workflowConfigurationManager.getPluginVersionNumber()) {
            setCurrentBuildNumber(workflowConfigurationManager.getPluginVersionNumber());
            setInstallHistory(workflowConfigurationManager.getPluginVersionNumber());

            log.info("Comala Documents Management updated to build: " + workflowConfigurationManager.getPluginVersionNumber());
        }
    }

    /**
     * Checks if this is a new install and stores the result in the new-install setting.
     */
    private void checkApplicationInstallationStatus(int previousBuildNumber) {
        // The flag ends up false when the app-specific version key exists or when only the global
        // build key exists, and true only when neither is stored: previous build 100 with no app
        // key gives false, while NO_VERSION with no app key gives true.
        Object currentAppVersion = bandanaManager.getValue(BrinerenBandanaContext.BRINEREN_CONTEXT,
                getPluginSettingKey(UpgradePropertiesKeys.APPLICATION_CURRENT_VERSION));

        //>Check the UpgradePropertiesKeys.APPLICATION_CURRENT_VERSION into BRINEREN_CONTEXT context

        if(currentAppVersion != null)
        {
            //Previous installation exists
            //If after an upgrade the UpgradePropertiesKeys.APPLICATION_CURRENT_VERSION does not exists, currentAppVersion will be null
            bandanaManager.setValue(BrinerenBandanaContext.BRINEREN_CONTEXT, getPluginSettingKey(UpgradePropertiesKeys.NEW_INSTALL_KEY), "false");
        } else
        {
            //Check the previous version info
            if(previousBuildNumber != NO_VERSION)
            {
                //The UpgradePropertiesKeys.APPLICATION_CURRENT_VERSION key does not exists in the database because we are upgrading from a previous version
                bandanaManager.setValue(BrinerenBandanaContext.BRINEREN_CONTEXT, getPluginSettingKey(UpgradePropertiesKeys.NEW_INSTALL_KEY), "false");
            }
            else
            {
                //New install
                bandanaManager.setValue(BrinerenBandanaContext.BRINEREN_CONTEXT, getPluginSettingKey(UpgradePropertiesKeys.NEW_INSTALL_KEY), "true");
            }
        }
        //<< Check the UpgradePropertiesKeys.APPLICATION_CURRENT_VERSION into BRINEREN_CONTEXT context
    }

    protected void setCurrentBuildNumber(int buildNumber) {
        // The same number goes to the global build key and the app-specific version key, so the
        // next run's install check and version comparison agree.
        bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, CURRENT_INSTALLED_BUILD_KEY, ""+buildNumber);
        bandanaManager.setValue(BrinerenBandanaContext.BRINEREN_CONTEXT,
                                    getPluginSettingKey(UpgradePropertiesKeys.APPLICATION_CURRENT_VERSION),
                                    "" + buildNumber);
    }

    protected int getCurrentBuildNumber() {
        Object obj = bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, CURRENT_INSTALLED_BUILD_KEY);
        if(obj!=null) {
            try {
                // The stored value is cast to String; text that is not a number is logged and
                // treated as NO_VERSION, which counts as a new install unless the app-specific key
                // exists.
                return Integer.parseInt((String)obj);
            } catch (NumberFormatException nfe) {
                log.error("Error parsing saved canvas build number",nfe);
            }
        }
        return NO_VERSION;
    }

    protected void setInstallHistory(int buildNumber) {
        // The timestamp, in milliseconds since the epoch, is written only when no entry exists for
        // that build, so the first time a build was recorded is kept; the key is the prefix
        // followed by the number, such as 101.
        Object obj = bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, PREVIOUS_INSTALL_KEY_PREFIX+buildNumber);
        if(obj==null) {
            bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, PREVIOUS_INSTALL_KEY_PREFIX+buildNumber, ""+new Date().getTime());
        }
    }

    private String getPluginSettingKey(UpgradePropertiesKeys key) {
        // Joins the plugin key, the separator and the key's toString, so each
        // UpgradePropertiesKeys value is stored under a key scoped to this plugin.
        return workflowsFeatureManager.getPluginKey() + UpgradePropertiesKeys.KEY_SEPARATOR + key.toString();
    }
}
