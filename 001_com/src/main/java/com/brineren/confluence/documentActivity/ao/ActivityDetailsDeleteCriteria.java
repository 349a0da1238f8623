package com.brineren.confluence.documentActivity.ao;

import lombok.Data;

/**
 * Deletes the detail records of one activity.
 */
@Data
public class ActivityDetailsDeleteCriteria {
    private String activityId;
}
