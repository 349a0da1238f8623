/*
 * Starts and stops document activity upgrade work: space-wide upgrades or pre-checks chosen by a
 * boolean, single-content upgrades, cancellation and space reverts, each returning the resulting
 * state record.
 */
package com.brineren.confluence.documentActivity.upgrade.manager;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.ContentUpgrade;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.UpgradeTask;

public interface SpaceUpgradeManager {
    UpgradeTask launchSpaceUpgradeTask(Space space, boolean isUpgrade);

    void cancelSpaceUpgradeTask(Space space, boolean upgrade);

    ContentUpgrade launchContentUpgradeTask(AbstractPage content, boolean isUpgrade);

    UpgradeTask launchSpaceRevertTask(Space space);
}
