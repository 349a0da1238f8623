/*
 * Holds a workflow value with its string parameters; Lombok adds the accessors and a builder.
 */
package com.brineren.confluence.cloud.migration.entity.domain.migration.spaceworflow;

import lombok.Builder;
import lombok.Data;

import java.util.Map;

@Data
@Builder
public class CloudMarkup {
    private Map<String, String> parameters;
    private String workflow;
}
