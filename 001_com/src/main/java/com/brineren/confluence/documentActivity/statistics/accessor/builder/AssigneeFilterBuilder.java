package com.brineren.confluence.documentActivity.statistics.accessor.builder;

import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;

import net.java.ao.Query;

/**
 * Restricts the records to those the assignee (a user key) performed.
 */
public class AssigneeFilterBuilder implements WorkflowStatsFilterBuilder {
    @Override
    public Query build(WorkflowStatsSearchCriteria criteria) {
        return criteria.getAssignee() == null ? null
                : Query.select().where("ACTOR_ID = ?", criteria.getAssignee());
    }
}
