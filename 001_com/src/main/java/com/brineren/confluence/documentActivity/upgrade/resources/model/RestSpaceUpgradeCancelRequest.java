/*
 * Request body asking to cancel a running upgrade or pre-check for one space.
 */
package com.brineren.confluence.documentActivity.upgrade.resources.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * This class represents a POJO for space upgrade/pre-check cancel request object.
 */
@ApiModel(description = "This is the specification of space upgrade/pre-check cancel request.")
@Data
public class RestSpaceUpgradeCancelRequest {

    /**
     * Key of the space whose process should be cancelled.
     */
    @ApiModelProperty(value = "space key", dataType = "String", example = "DEMO", required = true)
    private String spaceKey;

    /**
     * Primitive: if left out it stays false, which cancels the pre-check rather than the upgrade.
     */
    @ApiModelProperty(value = "True or false if we want to perform the cancel of the upgrade or pre-check process respectively."
            , dataType = "Boolean", required = true)
    private boolean upgrade;

    /**
     * Lets deserializers create the object before filling its fields.
     */
    public RestSpaceUpgradeCancelRequest() {
    }
}
