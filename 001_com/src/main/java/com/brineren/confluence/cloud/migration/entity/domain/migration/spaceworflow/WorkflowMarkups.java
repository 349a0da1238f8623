/*
 * Lombok-built value holding a server markup string, its cloud markup and an active flag.
 */
package com.brineren.confluence.cloud.migration.entity.domain.migration.spaceworflow;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class WorkflowMarkups {
    private String serverMarkup;
    private CloudMarkup cloudMarkup;
    private boolean isActive;
}
