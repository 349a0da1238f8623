/*
 * Lombok-generated data holder describing one workflow on a page: its space, page, markup text and
 * whether it is active or a page-task workflow.
 */
package com.brineren.confluence.workflow.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PageWorkflowInstance
{ private String spaceName;
    private String spaceKey;
    private String workflowName;
    private String pageTitle;
    private Long pageId;
    private String markup;
    private boolean isActive;
    private boolean isPageTaskWorkflow;

}
