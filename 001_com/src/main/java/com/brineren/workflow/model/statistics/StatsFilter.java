/*
 * Base query object holding the criteria that both statistics filters share: space keys, a state
 * name and a date range.
 */
package com.brineren.workflow.model.statistics;

import io.swagger.annotations.ApiModel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.util.List;

@ApiModel(description = "Query object to search for stats")
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class StatsFilter {
    @Getter @Setter
    private List<String> spaceKeys;
    @Getter @Setter
    private String stateName;
    /**
     * Both bounds are boxed Longs, so either one can be left null.
     */
    @Getter @Setter
    private Long fromDate;
    @Getter @Setter
    private Long toDate;
}
