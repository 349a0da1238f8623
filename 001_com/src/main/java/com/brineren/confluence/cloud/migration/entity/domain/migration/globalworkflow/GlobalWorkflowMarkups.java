/*
 * Adds a visibility flag to the server and cloud markup pair; equals and hashCode compare only
 * that flag and ignore the inherited fields.
 */
package com.brineren.confluence.cloud.migration.entity.domain.migration.globalworkflow;

import com.brineren.confluence.cloud.migration.entity.domain.migration.WorkflowMarkups;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.SuperBuilder;

@Data
@SuperBuilder
@EqualsAndHashCode(callSuper = false)
public class GlobalWorkflowMarkups extends WorkflowMarkups {
    private boolean visible;
}
