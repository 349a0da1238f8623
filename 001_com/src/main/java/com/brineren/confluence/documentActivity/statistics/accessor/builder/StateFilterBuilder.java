/*
 * Matches the criteria's state name exactly, bound as a parameter; with no state name it returns
 * null, so the state adds no condition.
 */
package com.brineren.confluence.documentActivity.statistics.accessor.builder;

import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;

import net.java.ao.Query;

/**
 * Restricts the records to the criteria's state name.
 */
public class StateFilterBuilder implements WorkflowStatsFilterBuilder {
    @Override
    public Query build(WorkflowStatsSearchCriteria criteria) {
        return criteria.getStateName() == null ? null
                : Query.select().where("STATE_NAME = ?", criteria.getStateName());
    }
}
