/*
 * Mutable Lombok data holder of summary counts across spaces and pages, plus paging fields for a
 * partial listing.
 */
package com.brineren.confluence.documentActivity.upgrade.entity.domain;

import lombok.Data;

@Data
public class UpgradeMetadata {
    private Long totalPagesWithHistory;
    private Long totalSpacesWithHistory;
    private Long totalSpaces;
    private Double medianPagesWithWorkflowPerSpace;
    private Long highestNumPagesWithWorkflowPerSpace;
    private Long totalSpacesChecked;
    private Long totalSpacesUpgraded;
    private Long totalDocActivityEntries;
    private Long totalSpacesNeedUpgrade;
    private Long latestSpaceUpgraded;

    /**
     * start, limit and hasMore describe a page window; hasMore stays false until set.
     */
    private int start;
    private int limit;
    private boolean hasMore = false;


}
