/*
 * Upgrade task reporting build number 1. When run, it hands the population of content properties
 * on pages that lack them to DataExtractorManager and reports no messages; in dev mode it first
 * makes the user named admin the current thread's user.
 */
package com.brineren.confluence.upgrade;

import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.message.Message;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.brineren.confluence.dataextractor.DataExtractorManager;

import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentPropertyPopulatorUpgrade extends AbstractWorkflowsUpgradeTask {
    private static final Logger log = LoggerFactory.getLogger(ContentPropertyPopulatorUpgrade.class);

    private final DataExtractorManager dataExtractorManager;
    private final UserAccessor userAccessor;
    private final SystemInformationService systemInformationService;

    public ContentPropertyPopulatorUpgrade(DataExtractorManager dataExtractorManager, UserAccessor userAccessor,
                                           SystemInformationService systemInformationService, PluginLicenseManager pluginLicenseManager) {
        super(pluginLicenseManager);
        this.dataExtractorManager = dataExtractorManager;
        this.userAccessor = userAccessor;
        this.systemInformationService = systemInformationService;
    }

    @Override
    public UpgradeBuildNumbers getId() {
        return UpgradeBuildNumbers.CONTENT_PROPERTY_POPULATOR;
    }

    @Override
    public String getShortDescription() {
        return "Executes a long running task to upgrade content properties on pages without them";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        // in dev mode, run the upgrade as the admin user
        if (systemInformationService.getConfluenceInfo().isDevMode()) {
            log.info("Authenticating as admin");
            // The thread-local user set here is not cleared in doUpgrade, so it stays in place on
            // this thread after the method returns.
            AuthenticatedUserThreadLocal.set(userAccessor.getUserByName("admin"));
        }

        // All population work is delegated to the manager; nothing here waits on or inspects its
        // outcome.
        this.dataExtractorManager.launchPopulatorTaskForNotPopulatedPages();
        // The raw-typed EMPTY_LIST is returned on every path that does not throw, so the framework
        // receives no messages.
        return Collections.EMPTY_LIST;
    }
}
