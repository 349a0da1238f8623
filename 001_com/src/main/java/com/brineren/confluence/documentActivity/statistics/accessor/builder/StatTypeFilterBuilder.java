/*
 * Builds one Active Objects condition from whichever of action type and subtype the criteria set,
 * joining them with AND. It returns null when neither is set, so the statistic adds no
 * restriction.
 */
package com.brineren.confluence.documentActivity.statistics.accessor.builder;

import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.Query;

/**
 * Restricts the records to the action type and subtype that carry the statistic.
 */
public class StatTypeFilterBuilder implements WorkflowStatsFilterBuilder {
    @Override
    public Query build(WorkflowStatsSearchCriteria criteria) {
        // Clauses and values grow in step, so the n-th ? takes the n-th value; type alone gives
        // "ACTION_TYPE = ?" with one value, and both give two of each.
        List<String> clauses = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (criteria.getActionType() != null) {
            clauses.add("ACTION_TYPE = ?");
            values.add(criteria.getActionType());
        }
        if (criteria.getActionSubType() != null) {
            clauses.add("ACTION_SUBTYPE = ?");
            values.add(criteria.getActionSubType());
        }
        return clauses.isEmpty() ? null : Query.select().where(String.join(" AND ", clauses), values.toArray());
    }
}
