/*
 * Lombok-generated data holder pairing a space's name with its key, buildable or constructible
 * empty.
 */
package com.brineren.confluence.cloud.migration.accessor.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class WorkflowsUsageSpace {
    String spaceName;

    String spaceKey;
}
