package com.brineren.confluence.documentActivity.upgrade.accessor;

import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.documentActivity.upgrade.accessor.entity.PreCheckRecord;

/**
 * Accessor interface that will provide method to get and save the pre-check key
 */
public interface SpacePreCheckAccessor {
    /**
     * Returns the stored pre-check record of the space, or null when none is stored.
     */
    PreCheckRecord getSpacePreCheck(Space space);

    /**
     * Returns the record once it is stored, or null when it could not be saved.
     */
    PreCheckRecord saveSpacePreCheck(Space space, PreCheckRecord preCheckRecord);
}
