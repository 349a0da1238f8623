/*
 * Builds an identifying label for the running app from two sources: the plugin key reported by the
 * license manager, and the version of the enabled plugin with that key from the plugin accessor.
 * getAcronym maps the key to a three-letter code, and getAppInfo joins that code and the version
 * with an underscore. Every call reads the key again, so nothing is cached between calls. A key
 * with no known code, or a plugin with no information, is logged and gives null.
 */
package com.brineren.confluence.license;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.upm.api.license.PluginLicenseManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultComalaDocumentAppManager implements ComalaDocumentAppManager {

    private static final Logger log = LoggerFactory.getLogger(DefaultComalaDocumentAppManager.class);
    private final PluginLicenseManager pluginLicenseManager;
    private final PluginAccessor pluginAccessor;

    /**
     * These are the only keys getAcronym recognises; any other key makes both getAcronym and
     * getAppInfo return null.
     */
    private static final String COMALA_DOCUMENT_MANAGEMENT = "com.brineren.workflow";
    private static final String COMALA_DOCUMENT_CONTROL = "com.brineren.cloud.approvals";
    private static final String COMALA_DOCUMENT_APPROVAL = "com.brineren.workflow.approvals";

    private static final String COMALA_DOCUMENT_MANAGEMENT_ACRONYM = "CDM";
    private static final String COMALA_DOCUMENT_CONTROL_ACRONYM = "CDC";
    private static final String COMALA_DOCUMENT_APPROVAL_ACRONYM = "CDA";


    public DefaultComalaDocumentAppManager(PluginLicenseManager pluginLicenseManager, PluginAccessor pluginAccessor) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public String getPluginKey() {
        return pluginLicenseManager.getPluginKey();
    }

    @Override
    public String getVersionNumber() {
        // Only enabled plugins are looked up, using the key reported by the license manager.
        Plugin plugin = pluginAccessor.getEnabledPlugin(getPluginKey());
        PluginInformation pluginInformation = plugin.getPluginInformation();
        if (pluginInformation != null) {
            return pluginInformation.getVersion();
        } else {
            log.error("There has been an error retrieving the app version.");
            return null;
        }
    }

    @Override
    public String getAppInfo() {
        // getAcronym runs twice here, once for the check and once for the result. For example, key
        // "com.brineren.workflow" with version "2.0" gives "CDM_2.0".
        if(getAcronym() != null) {
            return (getAcronym() + "_" + getVersionNumber());
        }
        else {
            log.error("There has been an error retrieving the app info.");
            return null;
        }
    }

    private String getAcronym() {
        String pluginKey = getPluginKey();

        // Cases match exact strings, so a key that differs only in case or suffix falls to the
        // default branch.
        switch (pluginKey) {
            case COMALA_DOCUMENT_MANAGEMENT:
                return COMALA_DOCUMENT_MANAGEMENT_ACRONYM;
            case COMALA_DOCUMENT_CONTROL:
                return COMALA_DOCUMENT_CONTROL_ACRONYM;
            case COMALA_DOCUMENT_APPROVAL:
                return COMALA_DOCUMENT_APPROVAL_ACRONYM;
            default:
                log.error("There has been an error retrieving the acronym of the plugin.");
                return null;
        }
    }
}
