package com.brineren.confluence.documentActivity.upgrade.accessor;

import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.documentActivity.upgrade.accessor.entity.UpgradeTaskRecord;

/**
 * The accessor is used to deal with upgrade records that the application saves
 * at the space level.
 */
public interface SpaceUpgradeAccessor {

    /**
     * Fetch the upgrade task record for the space that is storing the upgrade
     * status
     *
     * @param space the space to fetch the upgrade record for
     * @return the upgrade record (this may be null)
     */
    UpgradeTaskRecord getSpaceUpgradeRecord(Space space);


    /**
     * Save the upgrade task record for the space that is storing the upgrade
     * status
     *
     * @param space,             the space to save the upgrade record for
     * @param upgradeTaskRecord, the record to save against the space
     * @return the upgrade record (null if it could not be saved)
     */
    UpgradeTaskRecord saveSpaceUpgradeRecord(Space space, UpgradeTaskRecord upgradeTaskRecord);


    /**
     * Delete the upgrade task record for the space that is storing the upgrade
     * status
     *
     * @param space the space to delete the record for
     */
    void deleteSpaceUpgradeRecord(Space space);
}
