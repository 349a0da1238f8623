package com.brineren.confluence.documentActivity.statistics.accessor;

import com.brineren.confluence.documentActivity.ao.entity.BaseActivityDetailsRecord;
import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;

import java.util.List;

/**
 * Reads the statistic details of the approval activities that match, also by approval name and
 * assignee.
 */
public interface WorkflowApprovalStatsRecordAccessor {
    List<BaseActivityDetailsRecord> getApprovalStatsRecords(WorkflowStatsSearchCriteria criteria);
}
