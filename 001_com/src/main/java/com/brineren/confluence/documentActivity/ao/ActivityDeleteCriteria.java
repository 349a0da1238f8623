package com.brineren.confluence.documentActivity.ao;

import lombok.Data;

/**
 * Deletes the activity records of a content, or of a whole space.
 */
@Data
public class ActivityDeleteCriteria {
    private Long contentId;
    private Long spaceId;
}
