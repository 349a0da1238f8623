/*
 * Turns the criteria's space ids into one Active Objects condition, or gives null so that the
 * space adds no restriction.
 */
package com.brineren.confluence.documentActivity.statistics.accessor.builder;

import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;

import java.util.stream.Collectors;

import net.java.ao.Query;

/**
 * Restricts the records to the criteria's spaces; no spaces means every space.
 */
public class SpaceFilterBuilder implements WorkflowStatsFilterBuilder {
    @Override
    public Query build(WorkflowStatsSearchCriteria criteria) {
        if (criteria.getSpaceIds() == null || criteria.getSpaceIds().isEmpty()) {
            return null;
        }
        // Each id gets one ? so that it is bound as a parameter; for example, ids [3, 8] give
        // "SPACE_ID IN (?,?)" with the values 3 and 8.
        String placeHolder = criteria.getSpaceIds().stream().map(id -> "?").collect(Collectors.joining(","));
        return Query.select().where("SPACE_ID IN (" + placeHolder + ")", criteria.getSpaceIds().toArray());
    }
}
