/*
 * Declares a lookup that finds spaces by a fragment of their name.
 */
package com.brineren.confluence.onboard.accessor;

import com.brineren.confluence.onboard.accessor.model.SpaceEntry;

import java.util.List;

public interface SpaceAccessor {
    List<SpaceEntry> getAvailableSpacesByName(String spacename);
}
