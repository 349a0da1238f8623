/*
 * Builds the filters for approval statistics from one WorkflowStatsSearchCriteria. Six builders
 * each turn the same criteria into a filter query. The non-null results then go, with the caller's
 * query, to the inherited addFilters. A builder that returns null for the criteria adds no filter,
 * so sparser criteria give fewer filters.
 */
package com.brineren.confluence.documentActivity.statistics.accessor.builder.states;

import com.brineren.confluence.documentActivity.ao.accesor.builder.AbstractFilterProcessor;
import com.brineren.confluence.documentActivity.statistics.accessor.builder.ApprovalNameFilterBuilder;
import com.brineren.confluence.documentActivity.statistics.accessor.builder.AssigneeFilterBuilder;
import com.brineren.confluence.documentActivity.statistics.accessor.builder.MomentFilterBuilder;
import com.brineren.confluence.documentActivity.statistics.accessor.builder.SpaceFilterBuilder;
import com.brineren.confluence.documentActivity.statistics.accessor.builder.StatTypeFilterBuilder;
import com.brineren.confluence.documentActivity.statistics.accessor.builder.StateFilterBuilder;
import com.brineren.confluence.documentActivity.statistics.accessor.builder.WorkflowStatsFilterBuilder;
import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.java.ao.Query;

public class ApprovalStatsFiltersProcessor extends AbstractFilterProcessor {

  /**
   * The builders are created once per processor and held in a fixed-size list. Their order here
   * sets the order of the filter list passed to addFilters. The approval-name and assignee
   * builders are what set this list apart from the state-statistics processor.
   */
  private final List<WorkflowStatsFilterBuilder> filterBuilders = Arrays.asList(
          new MomentFilterBuilder(),
          new SpaceFilterBuilder(),
          new StateFilterBuilder(),
          new StatTypeFilterBuilder(),
          new ApprovalNameFilterBuilder(),
          new AssigneeFilterBuilder()
  );

  public ApprovalStatsFiltersProcessor() {

  }

  public Query addFiltersToQuery(Query query, WorkflowStatsSearchCriteria criteria) {
    List<Query> filters = filterBuilders
            .stream()
            .map(filterBuilder -> filterBuilder.build(criteria))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    return addFilters(query, filters);
  }
}
