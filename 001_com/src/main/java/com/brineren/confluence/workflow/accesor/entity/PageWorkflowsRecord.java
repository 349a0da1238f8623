/*
 * Lombok holder for a page's id, title and workflow text, built through the builder or either
 * constructor.
 */
package com.brineren.confluence.workflow.accesor.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PageWorkflowsRecord
{
    private Long contentId;
    private String title;
    private String workflow;
}
