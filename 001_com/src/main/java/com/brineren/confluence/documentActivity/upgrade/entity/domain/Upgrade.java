/*
 * Groups the per-space upgrade entries with overall metadata and a read-only flag; it can be built
 * only through the all-arguments constructor.
 */
package com.brineren.confluence.documentActivity.upgrade.entity.domain;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Upgrade {
    private List<SpaceUpgrade> spaceUpgrades;
    private UpgradeMetadata upgradeMetadata;
    private boolean readOnlyMode;

}
