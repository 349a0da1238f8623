/*
 * Works out which of three related apps this plugin is by comparing its UPM plugin key with the
 * known app keys, and answers key, name and setting questions for that app. The constructor fills
 * the lists of page property keys and space property prefixes that the app must look at. A
 * Workflows install also reads the Lite keys, and every install reads the Approvals keys. The
 * single-key getters and the analytics key getters choose by the same key comparison.
 * isNewInstallation reads a stored flag once and keeps it for the life of the instance.
 */
package com.brineren.confluence.license;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;
import com.brineren.confluence.util.keys.UpgradePropertiesKeys;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowsFeatureManagerImpl implements WorkflowsFeatureManager {

    private static final Logger log = LoggerFactory.getLogger(WorkflowsFeatureManagerImpl.class);
    
    /**
     * Fixed at construction from the UPM license manager; every is*App check and key choice
     * compares against it.
     */
    private final String pluginKey;
    private List<String> pageWorkflowPropertyKeys = new ArrayList<>();
    private List<String> spaceWorkflowPrefixes = new ArrayList<>();
    private final BandanaManager bandanaManager;
    /**
     * Null until the first isNewInstallation call, and the cached answer after that.
     */
    private Boolean isNewInstallation = null;


    public WorkflowsFeatureManagerImpl(final PluginLicenseManager licenseManager,
                                       final BandanaManager bandanaManager) {
        this.pluginKey = licenseManager.getPluginKey();
        this.bandanaManager = bandanaManager;
        // For example, a Lite install ends with space prefixes [lite.prod., approval.production.].
        // A Workflows install ends with [production., lite.prod., approval.production.].
        if (isWorkflowsApp()) {
            spaceWorkflowPrefixes.add(SPACE_WORKFLOW_PROPERTY_PREFIX);
            spaceWorkflowPrefixes.add(SPACE_WORKFLOW_LITE_PROPERTY_PREFIX);
            pageWorkflowPropertyKeys.add(PAGE_WORKFLOW_PROPERTY_KEY);
            pageWorkflowPropertyKeys.add(PAGE_WORKFLOW_LITE_PROPERTY_KEY);
        } else if (isWorkflowsLiteApp()) {
            spaceWorkflowPrefixes.add(SPACE_WORKFLOW_LITE_PROPERTY_PREFIX);
            pageWorkflowPropertyKeys.add(PAGE_WORKFLOW_LITE_PROPERTY_KEY);
        }
        // Added for every plugin key, so an Approvals install or an unknown key ends up with the
        // approval entry alone.
        spaceWorkflowPrefixes.add(SPACE_APPROVAL_PROPERTY_PREFIX);
        pageWorkflowPropertyKeys.add(PAGE_APPROVAL_PROPERTY_KEY);
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }
    
    @Override
    public boolean isApprovalsApp() {
        return APPROVALS_APP_KEY.equals(getPluginKey());
    }

    @Override
    public boolean isWorkflowsApp() {
        return WORKFLOWS_APP_KEY.equals(getPluginKey());
    }

    @Override
    public boolean isWorkflowsLiteApp() {
        return WORKFLOWS_LITE_APP_KEY.equals(getPluginKey());
    }

    @Override
    public String getPageWorkflowPropertyKey() {
        if (isWorkflowsApp()) {
            return PAGE_WORKFLOW_PROPERTY_KEY;
        } else if (isWorkflowsLiteApp()) {
            return PAGE_WORKFLOW_LITE_PROPERTY_KEY;
        } else if (isApprovalsApp()) {
            return PAGE_APPROVAL_PROPERTY_KEY;
        }
        // Null when the plugin key matches none of the three apps.
        return null;
    }

    @Override
    public List<String> getPageWorkflowPropertyKeys() {
        // Returns the list field itself, so any change a caller makes is seen by every later
        // caller.
        return pageWorkflowPropertyKeys;
    }

    @Override
    public List<String> getSpaceWorkflowPropertyKeys() {
        return spaceWorkflowPrefixes;
    }

    @Override
    public String getSpaceWorkflowPropertyKey() {
        if (isWorkflowsApp()) {
            return SPACE_WORKFLOW_PROPERTY_PREFIX;
        } else if (isWorkflowsLiteApp()) {
            return SPACE_WORKFLOW_LITE_PROPERTY_PREFIX;
        } else if (isApprovalsApp()) {
            return SPACE_APPROVAL_PROPERTY_PREFIX;
        }
        return null;
    }

    @Override
    public String getProductionUAKey() {
        if (isWorkflowsApp()) {
            return WORKFLOWS_PRODUCTION_UA;
        } else if (isApprovalsApp()) {
            return APPROVALS_PRODUCTION_UA;
        } else if (isWorkflowsLiteApp()) {
            return WORKFLOWS_LITE_PRODUCTION_UA;
        } else {
            return WORKFLOWS_PRODUCTION_UA; // fallback for an unknown plugin key
        }
    }

    @Override
    public String getDevUAKey() {
        if (isWorkflowsApp()) {
            return WORKFLOWS_DEV_UA;
        } else if (isApprovalsApp()) {
            return APPROVALS_DEV_UA;
        } else if (isWorkflowsLiteApp()) {
            return WORKFLOWS_LITE_DEV_UA;
        } else {
            return WORKFLOWS_DEV_UA; // fallback for an unknown plugin key
        }
    }

    @Override
    public boolean isNewInstallation() {
        if (isNewInstallation == null) {
            // Boolean.valueOf gives true only for the text "true" in any case, so a missing
            // setting reads as false. The value is stored under this plugin's key joined to the
            // new-install key, and it is not read again once cached.
            isNewInstallation = Boolean.valueOf((String)bandanaManager.getValue(BrinerenBandanaContext.BRINEREN_CONTEXT, pluginKey + UpgradePropertiesKeys.KEY_SEPARATOR + UpgradePropertiesKeys.NEW_INSTALL_KEY));
        }

        return isNewInstallation;
    }

    @Override
    public String getAppPrefix(String pluginKey) {
        String key = pluginKey != null ? pluginKey : getPluginKey();
        // Any key that is neither Approvals nor Lite, whether the Workflows key or an unknown one,
        // gets "cw".
        return APPROVALS_APP_KEY.equals(key) ? "approvals" : WORKFLOWS_LITE_APP_KEY.equals(key) ? "lite" : "cw";
    }

    @Override
    public String getAppName(String pluginKey) {
        String key = pluginKey != null ? pluginKey : getPluginKey();
        // Chooses the same way as getAppPrefix, so unknown keys are named "Workflows".
        return APPROVALS_APP_KEY.equals(key) ? "Approvals" : WORKFLOWS_LITE_APP_KEY.equals(key) ? "Workflows Lite" : "Workflows";
    }

    @Override
    public String getAppLogoName(String pluginKey) {
        // For example, the Lite key gives "lite-logo.png" and a null key gives the logo of this
        // app.
        return getAppPrefix(pluginKey) + "-logo.png";
    }

    /**
     * True for the user names under which the apps themselves act (their plug-in keys).
     */
    public static boolean isWorkflowsUser(String userName) {
        // Null or any other name gives false; only the three app keys match.
        return WORKFLOWS_APP_KEY.equals(userName) || APPROVALS_APP_KEY.equals(userName) || WORKFLOWS_LITE_APP_KEY.equals(userName);
    }
}
