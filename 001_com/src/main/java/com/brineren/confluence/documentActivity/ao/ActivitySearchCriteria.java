package com.brineren.confluence.documentActivity.ao;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Criteria of a lookup of activity records; every criterion that is set must match.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ActivitySearchCriteria {
    private Long contentId;
    private Long spaceId;
    private Long stateId;
    private String stateName;
}
