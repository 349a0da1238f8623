package com.brineren.confluence.onboard.accessor.model;

import lombok.Builder;
import lombok.Value;

/**
 * A space found by name: its id, key and name.
 */
@Value
@Builder
public class SpaceEntry {
    Long id;
    String key;
    String name;
}
