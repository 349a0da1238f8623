/*
 * Wraps a single page workflow instance so it can be carried as a report row; Lombok supplies
 * accessors, constructors and a builder.
 */
package com.brineren.confluence.workflow.usage.model;

import com.brineren.confluence.workflow.model.PageWorkflowInstance;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PageWorkflowReportEntry {

    private PageWorkflowInstance pageWorkflowInstance;
}
