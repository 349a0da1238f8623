/*
 * Builds the filters for state statistics from a WorkflowStatsSearchCriteria. The moment, space,
 * state and stat-type builders each build from the same criteria, and only their non-null results
 * go, with the query, to the inherited addFilters.
 */
package com.brineren.confluence.documentActivity.statistics.accessor.builder.states;

import com.brineren.confluence.documentActivity.ao.accesor.builder.AbstractFilterProcessor;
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

public class StateStatsFiltersProcessor extends AbstractFilterProcessor {

  /**
   * The builders are built once per processor and kept in a fixed-size list. The order here is the
   * order in which their filters reach addFilters.
   */
  private final List<WorkflowStatsFilterBuilder> filterBuilders = Arrays.asList(
          new MomentFilterBuilder(),
          new SpaceFilterBuilder(),
          new StateFilterBuilder(),
          new StatTypeFilterBuilder()
  );

  public StateStatsFiltersProcessor() {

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
