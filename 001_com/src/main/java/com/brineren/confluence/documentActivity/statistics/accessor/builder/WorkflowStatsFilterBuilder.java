package com.brineren.confluence.documentActivity.statistics.accessor.builder;

import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;

import net.java.ao.Query;

/**
 * One condition on the activity records of a statistic; null when the criteria do not ask for it.
 */
public interface WorkflowStatsFilterBuilder {
    Query build(WorkflowStatsSearchCriteria criteria);
}
