/*
 * Base for plugin upgrade tasks: the build number reported to the upgrade framework is the integer
 * of the UpgradeBuildNumbers constant each subclass returns, and the plugin key is read once from
 * the license manager.
 */
package com.brineren.confluence.upgrade;

import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.upm.api.license.PluginLicenseManager;

public abstract  class AbstractWorkflowsUpgradeTask implements PluginUpgradeTask {
    private String pluginKey;
    private PluginLicenseManager pluginLicenseManager;

    abstract UpgradeBuildNumbers getId();

    protected AbstractWorkflowsUpgradeTask(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.pluginKey = pluginLicenseManager.getPluginKey();
    }

    @Override
    public int getBuildNumber() {
        return getId().getValue();
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }
}
