/*
 * A value holding two flags, with Lombok accessors. Its only constructor takes
 * singlePagePublishing, then copyLabels.
 */
package com.brineren.confluence.publishing.cloud.migration.entity.domain;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PublishingSpaceSettings {
    private boolean singlePagePublishing;
    private boolean copyLabels;
}
