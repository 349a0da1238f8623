/*
 * Request body for time-in-state statistics: the parent's usage fields plus a state name, and
 * Lombok's equality includes the parent's fields.
 */
package com.brineren.confluence.documentActivity.statistics.resources.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * State filter on top of the shared usage fields.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(description = "This is the specification of the time in state statistics request")
public class StateUsageStatsRequest extends AbstractUsageRequest {

    /**
     * Marked required in the API description only.
     */
    @ApiModelProperty(value = "The name of the state", required = true, example = "state1")
    private String stateName;
}
