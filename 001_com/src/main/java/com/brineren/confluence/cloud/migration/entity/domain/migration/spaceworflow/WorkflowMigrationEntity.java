/*
 * Migration entity that carries a list of workflow markups; equality and hash codes cover the
 * inherited fields as well as this list.
 */
package com.brineren.confluence.cloud.migration.entity.domain.migration.spaceworflow;

import com.brineren.confluence.cloud.migration.entity.domain.migration.MigrationEntity;
import com.brineren.confluence.cloud.migration.entity.domain.migration.WorkflowMarkups;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public class WorkflowMigrationEntity extends MigrationEntity {
    private List<WorkflowMarkups> workflows;
}
