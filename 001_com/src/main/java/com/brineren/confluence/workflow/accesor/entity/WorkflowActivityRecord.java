/*
 * Lombok data class holding a page count and a space id, with accessors and equality.
 */
package com.brineren.confluence.workflow.accesor.entity;

import lombok.Data;

@Data
public class WorkflowActivityRecord {
    private Long numPages;
    private Long spaceId;

    public WorkflowActivityRecord(Long numPages, Long spaceId) {
        this.numPages = numPages;
        this.spaceId = spaceId;
    }
}
