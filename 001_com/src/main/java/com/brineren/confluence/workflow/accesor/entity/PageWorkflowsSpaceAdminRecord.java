/*
 * Lombok record of a content id, title and workflow, with builder and constructors.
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
public class PageWorkflowsSpaceAdminRecord {
    private Long contentId;
    private String title;
    private String workflow;


}
