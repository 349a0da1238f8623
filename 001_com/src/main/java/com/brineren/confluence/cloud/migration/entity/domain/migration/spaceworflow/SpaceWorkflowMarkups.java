/*
 * Adds active and linked flags to the shared workflow markups; @SuperBuilder builds the parent's
 * fields and these fields together.
 */
package com.brineren.confluence.cloud.migration.entity.domain.migration.spaceworflow;

import com.brineren.confluence.cloud.migration.entity.domain.migration.WorkflowMarkups;
import lombok.Data;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Data
public class SpaceWorkflowMarkups extends WorkflowMarkups {

    private boolean isActive;
    private boolean isLinked;
}
