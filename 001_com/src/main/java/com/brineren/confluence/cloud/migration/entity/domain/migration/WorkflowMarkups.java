/*
 * Abstract base pairing a workflow's server markup text with its cloud markup, which subclasses
 * extend through the Lombok SuperBuilder.
 */
package com.brineren.confluence.cloud.migration.entity.domain.migration;

import com.brineren.confluence.cloud.migration.entity.domain.migration.spaceworflow.CloudMarkup;
import lombok.Data;
import lombok.experimental.SuperBuilder;

@Data
@SuperBuilder
public abstract class WorkflowMarkups {
    private String serverMarkup;
    private CloudMarkup cloudMarkup;
}
