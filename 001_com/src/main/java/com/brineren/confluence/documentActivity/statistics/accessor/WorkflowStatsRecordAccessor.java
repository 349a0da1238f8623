package com.brineren.confluence.documentActivity.statistics.accessor;

import com.brineren.confluence.documentActivity.ao.entity.BaseActivityDetailsRecord;
import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;

import java.util.List;

/**
 * Reads the statistic details (e.g. the time spent in a state) of the activities that match.
 */
public interface WorkflowStatsRecordAccessor {
    List<BaseActivityDetailsRecord> search(WorkflowStatsSearchCriteria criteria);
}
