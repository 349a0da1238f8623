/*
 * Contract for tracking document-activity upgrades per space and per page. Callers read and save
 * per-space upgrade tasks, fetch a paged or full report, and build a zipped support package for a
 * space. They also set, query and clear a pending flag on individual pages.
 */
package com.brineren.confluence.documentActivity.upgrade.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.Upgrade;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.UpgradeTask;

import java.io.IOException;
import java.nio.file.Path;

public interface DocumentActivityUpgradeService {

    Upgrade getUpgradeData(int start, int limit);

    UpgradeTask getSpaceUpgrade(Space space);

    void saveSpaceUpgrade(Space space, UpgradeTask upgradeTask);

    Path getSupportFile(Space space) throws IOException;

    boolean isSpaceStatusUpgradeSuccess(AbstractPage page);

    /**
     * Together with isPageUpgradePending and removePageUpgradePendingFlag, this forms a set, check
     * and clear cycle on one page property.
     */
    void markPageAsUpgradePending(AbstractPage page);

    boolean isPageUpgradePending(AbstractPage page);

    /**
     * In the implementation this is true only when the page's space has upgraded successfully and
     * the page carries no pending flag.
     */
    boolean hasAlreadyBeenUpgraded(AbstractPage page);

    void removePageUpgradePendingFlag(AbstractPage page);
}
