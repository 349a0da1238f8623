package com.brineren.confluence.documentActivity.ao;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Moves the activity records of a content to another space.
 */
@Data
@AllArgsConstructor
public class ActivityUpdateCriteria {
    private Long contentId;
    private Long targetSpaceId;
}
