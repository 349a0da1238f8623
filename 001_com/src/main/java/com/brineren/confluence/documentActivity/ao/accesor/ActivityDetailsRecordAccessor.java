/*
 * Creates and deletes the detail records of activities.
 */
package com.brineren.confluence.documentActivity.ao.accesor;

import com.brineren.confluence.documentActivity.ao.ActivityDetailsDeleteCriteria;
import com.brineren.confluence.documentActivity.ao.entity.ActivityDetailsRecordEntity;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityDetailsRecord;

public interface ActivityDetailsRecordAccessor {
    /**
     * Persists the plain record and returns the stored entity.
     */
    ActivityDetailsRecordEntity create(BaseActivityDetailsRecord record);

    /**
     * Removes the detail records of the criteria's activity id.
     */
    void delete(ActivityDetailsDeleteCriteria criteria);
}
