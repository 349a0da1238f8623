/*
 * Lombok data class pairing a page id with a space id, with accessors and equality.
 */
package com.brineren.confluence.workflow.accesor.entity;

import lombok.Data;

@Data
public class PageActivityRecord
{
    private Long pageId;
    private Long spaceId;

    public PageActivityRecord(Long pageId, Long spaceId) {
        this.pageId = pageId;
        this.spaceId = spaceId;
    }
}
