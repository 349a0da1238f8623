/*
 * Request body asking to start an upgrade or a pre-check across one or more spaces.
 */
package com.brineren.confluence.documentActivity.upgrade.resources.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * This class represents a POJO for space upgrade/pre-check run request object.
 */
@ApiModel(description = "This is the specification of space upgrade/pre-check run request.")
@Data
public class RestSpaceUpgradeRunRequest {

    /**
     * One request can cover several spaces; this is null if the client omits it.
     */
    @ApiModelProperty(value = "List of space keys to perform the upgrade or pre-check process", required = true)
    private List<String> spaceKeys;

    /**
     * Primitive: a missing value stays false, which runs the pre-check for every listed space.
     */
    @ApiModelProperty(value = "True or false if we want to perform the upgrade or pre-check process respectively."
            , required = true)
    private boolean upgrade;

    /**
     * Needed by deserializers, which then fill the fields through the Lombok setters.
     */
    public RestSpaceUpgradeRunRequest() {
        // empty constructor
    }
}
