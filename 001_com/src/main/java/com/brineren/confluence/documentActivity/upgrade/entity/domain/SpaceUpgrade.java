/*
 * Mutable Lombok data holder for one Confluence space's page counts, its UpgradeTask and whether
 * it still needs upgrading.
 */
package com.brineren.confluence.documentActivity.upgrade.entity.domain;

import com.atlassian.confluence.spaces.Space;
import lombok.Data;

@Data
public class SpaceUpgrade {
    private Space space;
    private Long totalPages;
    private Long totalPagesWithActivity;
    private UpgradeTask upgradeTask;
    private boolean needsUpgrade;
}
