/*
 * Query type for the state statistics methods; it adds no fields beyond the inherited space, state
 * and date criteria.
 */
package com.brineren.workflow.model.statistics;

import io.swagger.annotations.ApiModel;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@ApiModel(description = "Query object to search for state stats")
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class StateStatsFilter extends StatsFilter {}
