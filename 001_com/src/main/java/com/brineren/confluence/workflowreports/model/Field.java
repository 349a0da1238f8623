package com.brineren.confluence.workflowreports.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One "name:value" pair of a report's cqlFilter parameter: a CQL field and the value it must have.
 */
@Data
@AllArgsConstructor
public class Field {
    private String name;
    private String value;
}
