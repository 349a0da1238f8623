/*
 * Builds the MOMENT filter of the statistics search from the criteria's from and to dates, joining
 * the clauses that apply with AND and passing the values in the same order as their placeholders.
 */
package com.brineren.confluence.documentActivity.statistics.accessor.builder;

import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.Query;

/**
 * Inclusive MOMENT range from the criteria's from and to dates; either bound may be missing.
 */
public class MomentFilterBuilder implements WorkflowStatsFilterBuilder {
    @Override
    public Query build(WorkflowStatsSearchCriteria criteria) {
        List<String> clauses = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        // Lower bound, inclusive.
        if (criteria.getFromDate() != null) {
            clauses.add("MOMENT >= ?");
            values.add(criteria.getFromDate());
        }
        // Upper bound, inclusive.
        if (criteria.getToDate() != null) {
            clauses.add("MOMENT <= ?");
            values.add(criteria.getToDate());
        }
        // With both dates, e.g. 1000 and 2000, this gives "MOMENT >= ? AND MOMENT <= ?" with
        // values [1000, 2000]; with neither date it returns null instead of an empty query.
        return clauses.isEmpty() ? null : Query.select().where(String.join(" AND ", clauses), values.toArray());
    }
}
